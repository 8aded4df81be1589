package com.privavik.pulse2.client.common.download;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * One download connection of the PulseDownloadMonitor: its state and the request it is fetching.
 */
public interface IPulseDownloadWorker {

	enum DownloadState {
		INITIALIZING, CONNECTING, DOWNLOADING, STALLING, STALLED, PROCESSING, FAILUREWAIT, PAUSED, DONE
	}

	DownloadState getDownloadState();

	/**
	 * Null while the worker has no request.
	 */
	IArtifactKey getArtifactKey();

	long getCurrentDownloaded();

	/**
	 * In bytes; -1 while the size is unknown.
	 */
	long getTotalSize();

	/**
	 * From 0 to 1.
	 */
	double getProgress();

	/**
	 * In bytes per second.
	 */
	double getRate();

	String getServerName();

	String getStrategyName();

	boolean hasMirrors();

	/**
	 * Starts the current request again from its next mirror, or from the same location when it has
	 * none.
	 */
	void restartDownload();
}
