/*
 * Turns data-activity reports into a single onDataActive callback. Reports come from two sources:
 * TelephonyManager, through listen in start, and the PhoneStateMonitor, which the constructor
 * gives this object as its listener. start and stop switch both sources on and off together.
 * Events that arrive while no callback is set are dropped.
 */
package com.pelvitec.asimov.update.downloader.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvitec.asimov.update.logging.Logger;

/**
 * {@link ConnectionWatcher} implementation that watches events coming
 * from {@link TelephonyManager} and {@link PhoneStateMonitor}.<br>
 * Notifies clients only about data activity.
 * 
 *
 */
public class DataActivityWatcher extends PhoneStateListener implements ConnectionWatcher {
	
	private static final Logger logger = Logger.forClass(DataActivityWatcher.class);
	
	private PhoneStateMonitor monitor;
	private ActivityCallback callback;
	private TelephonyManager telephony;
	
	public DataActivityWatcher(TelephonyManager telephony, PhoneStateMonitor monitor) {
		this.telephony = telephony;
		this.monitor = monitor;
		this.monitor.setListener(this);
	}
	

	@Override
	public final void start() {
	    this.telephony.listen(this, LISTEN_DATA_ACTIVITY);
	    this.monitor.start();
	}

	@Override
	public final void setListener(ActivityCallback callback) {
		this.callback = callback;
	}
	
	@Override
    public final void stop() {
		this.telephony.listen(this, PhoneStateListener.LISTEN_NONE);
		this.monitor.stop();
	}
	/**
	 * Handler for data activity events
	 * @param direction - TelephonyManager.DATA_ACTIVITY_IN and others
	 */
	@Override
	public void onDataActivity(int direction) {
		
		if(Logger.isTraceEnabled()) {
			logger.trace("Data is " + (direction == TelephonyManager.DATA_ACTIVITY_NONE ? "not active":"active"));
		}
		
		// Every direction other than DATA_ACTIVITY_NONE counts as activity, so IN, OUT and INOUT
		// all fire the callback.
		if(direction != TelephonyManager.DATA_ACTIVITY_NONE && this.callback != null) {
			this.callback.onDataActive();
		}
	}
}
