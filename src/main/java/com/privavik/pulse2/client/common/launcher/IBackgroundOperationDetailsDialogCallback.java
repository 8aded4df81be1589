package com.privavik.pulse2.client.common.launcher;

/**
 * Told when a background operation details dialog has been closed.
 */
public interface IBackgroundOperationDetailsDialogCallback {

	void dialogClosed();
}
