package com.pelvitec.asimov.update.downloader;

import android.net.Uri;

/**
 * Task that starts the owner's request for the given uri and payload.
 */
final class StartDownloadRunnable implements Runnable {

	/**
	 * Captured at construction, so later changes elsewhere do not alter what this task requests.
	 */
	final HttpDownloader owner;
	final Uri uri;
	final String payload;

	StartDownloadRunnable(final HttpDownloader httpDownloader, final Uri uri, final String payload) {
		this.owner = httpDownloader;
		this.uri = uri;
		this.payload = payload;
	}

	@Override
	public final void run() {
		// Runs the request on whatever thread or handler this runnable is posted to.
		HttpDownloader.runDownload(owner, uri, payload);
	}

}
