package com.privavik.pulse2.client.common.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * A download connection of the PulseDownloadMonitor: a daemon thread that fetches the queued
 * requests one after another over HTTP. A failed try waits FAILURE_WAIT_MS and goes on from the
 * request's next location; after MAX_FAILURES failed tries the request is given up.
 */
class PulseDownloadWorker extends Thread implements IPulseDownloadWorker {

	/**
	 * A download that has received no bytes for this long is stalling.
	 */
	static final long STALLING_MS = 2000;

	static final long STALLED_MS = 4000;

	/**
	 * Connecting, or a download receiving no bytes, fails after this long.
	 */
	static final int TIMEOUT_MS = 6000;

	static final long FAILURE_WAIT_MS = 2000;

	static final int MAX_FAILURES = 3;

	/**
	 * The rate is measured over windows of this length.
	 */
	static final long RATE_WINDOW_MS = 1000;

	private static final Logger LOGGER = Logger.getLogger(PulseDownloadWorker.class.getName());

	volatile PulseDownloadMonitor.Request request;

	volatile DownloadState state = DownloadState.INITIALIZING;

	private volatile int locationIndex;

	private volatile boolean restart;

	private volatile long lastByteTime;

	private volatile double rate;

	private long windowStart;

	private long windowBytes;

	PulseDownloadWorker(int number) {
		super("Download worker " + number);
		setDaemon(true);
	}

	public void run() {
		try {
			while (true) {
				PulseDownloadMonitor.Request next = PulseDownloadMonitor.takeRequest(this);
				locationIndex = 0;
				request = next;
				download(next);
			}
		} catch (InterruptedException e) {
			state = DownloadState.DONE;
		}
	}

	private void download(PulseDownloadMonitor.Request request) throws InterruptedException {
		int failures = 0;
		while (true) {
			restart = false;
			try {
				fetch(request);
				return;
			} catch (IOException e) {
				if (!restart) {
					LOGGER.log(Level.WARNING, "Download of " + request.key + " from "
							+ request.locations[locationIndex] + " failed", e);
					if (++failures == MAX_FAILURES) {
						new File(request.target.getPath() + ".part").delete();
						request.finished = true;
						return;
					}
					state = DownloadState.FAILUREWAIT;
					Thread.sleep(FAILURE_WAIT_MS);
				}
				locationIndex = (locationIndex + 1) % request.locations.length;
			}
		}
	}

	private void fetch(PulseDownloadMonitor.Request request) throws IOException, InterruptedException {
		PulseDownloadMonitor.waitWhilePaused();
		state = DownloadState.CONNECTING;
		request.downloaded = 0;
		rate = 0;
		File part = new File(request.target.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection) request.locations[locationIndex].toURL()
				.openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			InputStream in = connection.getInputStream();
			if (connection.getContentLengthLong() != -1) {
				request.size = connection.getContentLengthLong();
			}
			OutputStream out = new FileOutputStream(part);
			try {
				startRateWindow();
				state = DownloadState.DOWNLOADING;
				byte[] buffer = new byte[8192];
				int read;
				while (!restart && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					request.downloaded += read;
					long now = System.currentTimeMillis();
					lastByteTime = now;
					windowBytes += read;
					if (now - windowStart >= RATE_WINDOW_MS) {
						rate = windowBytes * 1000.0 / (now - windowStart);
						windowStart = now;
						windowBytes = 0;
					}
					if (PulseDownloadMonitor.isPaused()) {
						PulseDownloadMonitor.waitWhilePaused();
						startRateWindow();
					}
				}
			} finally {
				out.close();
			}
		} finally {
			connection.disconnect();
		}
		state = DownloadState.PROCESSING;
		if (restart || (request.size != -1 && request.downloaded != request.size)) {
			throw new IOException("The download ended after " + request.downloaded + " bytes");
		}
		request.size = request.downloaded;
		request.target.delete();
		if (!part.renameTo(request.target)) {
			throw new IOException("Cannot write " + request.target);
		}
		request.finished = true;
	}

	private void startRateWindow() {
		windowStart = System.currentTimeMillis();
		lastByteTime = windowStart;
		windowBytes = 0;
		rate = 0;
	}

	/**
	 * PAUSED while the monitor is paused, and STALLING or STALLED while a download receives no
	 * bytes.
	 */
	public DownloadState getDownloadState() {
		DownloadState current = state;
		if (current != DownloadState.DONE && PulseDownloadMonitor.isPaused()) {
			return DownloadState.PAUSED;
		}
		if (current == DownloadState.DOWNLOADING) {
			long quiet = System.currentTimeMillis() - lastByteTime;
			if (quiet >= STALLED_MS) {
				return DownloadState.STALLED;
			}
			if (quiet >= STALLING_MS) {
				return DownloadState.STALLING;
			}
		}
		return current;
	}

	public IArtifactKey getArtifactKey() {
		PulseDownloadMonitor.Request current = request;
		return current == null ? null : current.key;
	}

	public long getCurrentDownloaded() {
		PulseDownloadMonitor.Request current = request;
		return current == null ? 0 : current.downloaded;
	}

	public long getTotalSize() {
		PulseDownloadMonitor.Request current = request;
		return current == null ? 0 : current.size;
	}

	public double getProgress() {
		PulseDownloadMonitor.Request current = request;
		return current == null || current.size <= 0 ? 0 : (double) current.downloaded / current.size;
	}

	public double getRate() {
		return getDownloadState() == DownloadState.DOWNLOADING ? rate : 0;
	}

	/**
	 * The host of the current location, with its port when the location names one.
	 */
	public String getServerName() {
		PulseDownloadMonitor.Request current = request;
		if (current == null) {
			return "";
		}
		URI location = current.locations[locationIndex];
		return location.getPort() == -1 ? location.getHost() : location.getHost() + ":"
				+ location.getPort();
	}

	/**
	 * "Direct" for a request with one location, else "Mirror 2 of 3" for its current location.
	 */
	public String getStrategyName() {
		PulseDownloadMonitor.Request current = request;
		if (current == null) {
			return "";
		}
		return current.locations.length == 1 ? "Direct" : "Mirror " + (locationIndex + 1) + " of "
				+ current.locations.length;
	}

	public boolean hasMirrors() {
		PulseDownloadMonitor.Request current = request;
		return current != null && current.locations.length > 1;
	}

	/**
	 * Takes effect when the current read returns: at once while bytes arrive, after at most
	 * TIMEOUT_MS otherwise.
	 */
	public void restartDownload() {
		restart = true;
	}
}
