package com.pelvitec.asimov.update.downloader.telephony;

/**
 * Interface to be implemented by classes that consume
 * data activity events.
 *
 */
public interface ActivityCallback {
	/**
	 * DataAwareDownloader implements this to begin its pending download.
	 */
	void onDataActive();
}
