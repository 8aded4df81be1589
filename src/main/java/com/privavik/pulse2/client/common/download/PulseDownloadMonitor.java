package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.PulseClientProperties;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * The client's download queue and its workers. Queued requests are fetched by the workers, at most
 * as many as the client setting "com.privavik.pulse.client.communications.concurrent.threads"
 * allows (default 4); queueing starts the first worker, and further ones are added with addWorker.
 * The totals cover the current batch: the requests queued since all earlier ones had finished.
 */
public class PulseDownloadMonitor {

	private static final String THREADS_KEY = "com.privavik.pulse.client.communications.concurrent.threads";

	private static final List<PulseDownloadWorker> workers = new ArrayList<PulseDownloadWorker>();

	private static final List<Request> requests = new ArrayList<Request>();

	private static final LinkedList<Request> queue = new LinkedList<Request>();

	private static volatile boolean paused;

	/**
	 * Queues the download of key into target from the first of locations, whose others are its
	 * mirrors; size is -1 when unknown. The file is written as target's path plus ".part" and
	 * renamed to target when complete.
	 */
	public static synchronized void queueDownload(IArtifactKey key, long size, URI[] locations,
			File target) {
		if (getRemainingRequests() == 0) {
			requests.clear();
		}
		Request request = new Request(key, size, locations, target);
		requests.add(request);
		queue.add(request);
		if (workers.isEmpty()) {
			addWorker();
		}
		PulseDownloadMonitor.class.notifyAll();
	}

	public static synchronized IPulseDownloadWorker[] getWorkers() {
		return workers.toArray(new IPulseDownloadWorker[workers.size()]);
	}

	public static synchronized boolean canAddWorker() {
		return workers.size() < Integer.parseInt(PulseClientProperties.getProperty(THREADS_KEY, "4"));
	}

	public static synchronized boolean addWorker() {
		if (!canAddWorker()) {
			return false;
		}
		PulseDownloadWorker worker = new PulseDownloadWorker(workers.size() + 1);
		workers.add(worker);
		worker.start();
		return true;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static synchronized void pauseAllWorkers() {
		paused = true;
	}

	public static synchronized void resumeAllWorkers() {
		paused = false;
		PulseDownloadMonitor.class.notifyAll();
	}

	public static synchronized int getTotalRequests() {
		return requests.size();
	}

	public static synchronized int getRemainingRequests() {
		int remaining = 0;
		for (int i = 0; i < requests.size(); i++) {
			if (!requests.get(i).finished) {
				remaining++;
			}
		}
		return remaining;
	}

	/**
	 * In bytes; -1 while the size of a request is unknown.
	 */
	public static synchronized long getTotalDownloadSize() {
		long total = 0;
		for (int i = 0; i < requests.size(); i++) {
			if (requests.get(i).size == -1) {
				return -1;
			}
			total += requests.get(i).size;
		}
		return total;
	}

	/**
	 * In bytes; -1 while the size of a request is unknown.
	 */
	public static synchronized long getRemainingDownloadSize() {
		long remaining = 0;
		for (int i = 0; i < requests.size(); i++) {
			Request request = requests.get(i);
			if (request.size == -1) {
				return -1;
			}
			if (!request.finished) {
				remaining += request.size - request.downloaded;
			}
		}
		return remaining;
	}

	/**
	 * In seconds at the workers' current rates: -2 while paused, 0 when every request has finished,
	 * -1 while a size is unknown or no worker has measured a rate yet.
	 */
	public static synchronized long getTimeRemaining() {
		if (paused) {
			return -2;
		}
		if (getRemainingRequests() == 0) {
			return 0;
		}
		double rate = 0;
		for (int i = 0; i < workers.size(); i++) {
			rate += workers.get(i).getRate();
		}
		long remaining = getRemainingDownloadSize();
		if (remaining == -1 || rate <= 0) {
			return -1;
		}
		return (long) Math.ceil(remaining / rate);
	}

	/**
	 * Waits until the monitor is not paused and a request is queued, and hands it to worker; a
	 * worker waiting on an empty queue is done.
	 */
	static synchronized Request takeRequest(PulseDownloadWorker worker) throws InterruptedException {
		while (paused || queue.isEmpty()) {
			if (queue.isEmpty()) {
				worker.request = null;
				worker.state = IPulseDownloadWorker.DownloadState.DONE;
			}
			PulseDownloadMonitor.class.wait();
		}
		return queue.removeFirst();
	}

	static synchronized void waitWhilePaused() throws InterruptedException {
		while (paused) {
			PulseDownloadMonitor.class.wait();
		}
	}

	/**
	 * One queued download; the worker fetching it updates its size, progress and end.
	 */
	static class Request {
		final IArtifactKey key;
		final URI[] locations;
		final File target;
		volatile long size;
		volatile long downloaded;
		volatile boolean finished;

		Request(IArtifactKey key, long size, URI[] locations, File target) {
			this.key = key;
			this.size = size;
			this.locations = locations;
			this.target = target;
		}
	}
}
