package com.pelvitec.asimov.update.downloader.telephony;

import android.net.Uri;

import com.pelvitec.asimov.update.config.TimeoutSource;
import com.pelvitec.asimov.update.downloader.DownloadListener;
import com.pelvitec.asimov.update.downloader.Downloader;
import com.pelvitec.asimov.update.downloader.system.AlarmListener;
import com.pelvitec.asimov.update.downloader.system.AlarmScheduler;
import com.pelvitec.asimov.update.logging.Logger;

/**
 * A Downloader decorator that waits for a data event and starts the update check.<br>
 * When Downloader.download() is called, it checks whether a mobile network is in use without data activity.<br>
 * If not, or if the timeout is not positive, it requests underlying Downloader to initiate the check at once.<br>
 * Otherwise, it waits {@link TimeoutSource#getDataActivityTimeoutMinutes()} minutes for data event.<br>
 * As soon as data event occurs, the method requests underlying Downloader to initiate the check.<br>
 * If no event occurs during the waiting period, the check is still initiated.
 * 
 *
 */
public class DataAwareDownloader implements Downloader, ActivityCallback, AlarmListener {

	private Downloader downloader;
	private ConnectionWatcher watcher;
	private AlarmScheduler scheduler;
	private NetworkState networkState;
	private TimeoutSource timeouts;

	private Uri uri;
	private String payload;
	
	private static final Logger logger = Logger.forClass(DataAwareDownloader.class);
	
	/**
	 * 
	 * Creates object with given parameters.
	 */
	public DataAwareDownloader(Downloader downloader, AlarmScheduler scheduler, NetworkState state, ConnectionWatcher watcher, TimeoutSource timeouts) {

		this.downloader = downloader;
		this.scheduler = scheduler;
		this.networkState = state;
		this.watcher = watcher;
		this.timeouts = timeouts;
	}
	
	@Override
	public final void onAlarm() {
		logger.debug("Data event not received in time");
		onDataActive();
	}


	@Override
	public final void download(Uri uri, String payload) {
		// Waiting happens only on a mobile network with no data activity and a positive timeout.
		boolean isInMobileNetwork = this.networkState.isMobileNetwork();
		boolean isDataActive = this.networkState.hasDataActivity();
		long dataActivityTimeout = this.timeouts.getDataActivityTimeoutMinutes();
		if(Logger.isTraceEnabled()) {
			logger.trace(
					"isDataActive =" + (isDataActive ? "true" : "false") + 
					", isInMobileNetwork = " + (isInMobileNetwork ? "true" : "false") +
					", dataActivityTimeout = " + dataActivityTimeout);
		}
		
		if(isInMobileNetwork && !isDataActive && dataActivityTimeout > 0 ) {
			// start poller
			if(Logger.isDebugEnabled()) {
				logger.debug("Started waiting data events.");
			}
			
			// Saved only on the waiting path; onDataActive sends these later.
			this.uri = uri;
			this.payload = payload;
			
			// The listener is set before start so the first event reaches this object.
			this.watcher.setListener(this);
			// The timeout is in minutes; 5 becomes 300000 ms. It is read a second time here.
			this.scheduler.schedule(this.timeouts.getDataActivityTimeoutMinutes() * 60 * 1000, this);
			this.watcher.start();
		} else {
			if(Logger.isDebugEnabled()) {
				logger.debug("Sending request.");
			}
			
			this.downloader.download(uri, payload);
		}
	}

	@Override
	public final void setListener(DownloadListener listener) {
		// Listeners go straight to the underlying downloader; this class sends no notifications
		// itself.
		this.downloader.setListener(listener);
	}

	@Override
	public final void onDataActive() {
		// Reached from a data event or the timeout alarm; both paths stop watching and cancel the
		// alarm before sending.
		this.watcher.stop();
		this.scheduler.cancel();
		this.downloader.download(this.uri, this.payload);
	}


}
