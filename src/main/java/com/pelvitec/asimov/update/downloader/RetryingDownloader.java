package com.pelvitec.asimov.update.downloader;

import android.net.Uri;

import com.pelvitec.asimov.update.downloader.system.AlarmScheduler;
import com.pelvitec.asimov.update.logging.Logger;

/**
 * 
 * {@link DownloadListener} that retries download after a delay<br>
 * if the underlying Downloader has signalled failure.<br>
 * The delay grows linearly, so that the next tries occur after 0, 2, 4, 6 and 8 minutes<br>
 * After 6th failure, it stops trying and notifies its listeners about failure.
 *
 */
public class RetryingDownloader extends DownloadNotifier implements DownloadListener {
	
	private Downloader downloader;
	private AlarmScheduler scheduler;
	
	/**
	 * Counts failures since construction; nothing here resets it.
	 */
	protected int retryCount = 0;
	
	Uri uri;
	String payload;
	
	private final static Logger logger = Logger.forClass(RetryingDownloader.class);
	
	/**
	 * 
	 * Create the class.
	 * @param downloader underlying downloader to check for updates
	 * @param scheduler delayed task scheduler
	 */
	public RetryingDownloader(Downloader downloader, AlarmScheduler scheduler) {
		this.downloader = downloader;
		this.scheduler = scheduler;
	}
	
	@Override
	public final void onCheckSkipped() {
		notifyComplete();
	}
	
	@Override
	public final void onUpdateFound(Uri uri) {
		notifySuccess(uri);
	}

	@Override
	public final void download(Uri uri, String payload) {
		// Kept so a RetryTask can repeat the same request later.
		this.uri = uri;
		this.payload = payload;
		this.downloader.download(uri, payload);
	}

	@Override
	public final void setListener(DownloadListener listener) {
		// Registers itself with the underlying downloader only once, on the first listener, so
		// underlying notifications are not duplicated.
		if(this.listeners.isEmpty()) {
			this.downloader.setListener(this);
		}
		super.setListener(listener);
	}

	@Override
	public final void onCheckFailed() {
		this.retryCount++;
		// Failures 1 to 5 schedule a retry; the sixth reports failure to listeners.
		if(this.retryCount <= 5) {
			// The extra millisecond keeps the delay positive. Retry count 1 gives 1 ms; 2 gives
			// 120001 ms; 5 gives 480001 ms.
			long delay = 60 * 1000 * (this.retryCount - 1) * 2 + 1;
			if(Logger.isTraceEnabled()) {
				logger.trace("Scheduling next retry after " + delay + "ms with retry count " + this.retryCount);
			}
			this.scheduler.schedule(delay, new RetryTask(this));
		} else {
			notifyFailure();
		}
	}
}
