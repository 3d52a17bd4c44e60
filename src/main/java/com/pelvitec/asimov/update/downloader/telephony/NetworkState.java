package com.pelvitec.asimov.update.downloader.telephony;

/**
 * Provides means for checking network and data status.
 * 
 *
 */
public interface NetworkState {

	/**
	 * NetworkStatus implements these checks for DataAwareDownloader.
	 */
	boolean isMobileNetwork();
	boolean hasDataActivity();
}
