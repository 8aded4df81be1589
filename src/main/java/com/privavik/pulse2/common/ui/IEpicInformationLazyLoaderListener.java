package com.privavik.pulse2.common.ui;

/**
 * Invoked from the loader's background job, not from the UI thread.
 */
public interface IEpicInformationLazyLoaderListener {

	/**
	 * Called by {@link EpicInformationLazyLoader} after loading of a
	 * <em>queued</em> EPIC item has finished.
	 *   
	 * @param epicID the loaded EPIC item.
	 */
	void epicInfoLoaded(int epicID);
}
