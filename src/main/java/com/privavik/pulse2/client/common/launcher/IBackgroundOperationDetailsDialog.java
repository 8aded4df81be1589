package com.privavik.pulse2.client.common.launcher;

/**
 * A window the client's launcher opens to show the details of a background operation, and closes.
 */
public interface IBackgroundOperationDetailsDialog {

	int open();

	boolean close();
}
