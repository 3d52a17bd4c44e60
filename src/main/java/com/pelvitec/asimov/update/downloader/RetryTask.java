/*
 * Alarm callback that re-runs the owning downloader with the uri and payload it stored on its last
 * download call.
 */
package com.pelvitec.asimov.update.downloader;

import com.pelvitec.asimov.update.downloader.system.AlarmListener;

final class RetryTask implements AlarmListener {
	final RetryingDownloader owner;

	RetryTask(RetryingDownloader retryingDownloader) {
		owner = retryingDownloader;
	}

	@Override
	public final void onAlarm() {
		owner.download(owner.uri, owner.payload);
	}

}
