/*
 * Watches mobile traffic by polling counters on this Handler while the screen is off and the data
 * connection is up. start registers a screen receiver and a data-state listener, which post or
 * remove the shared TrafficPollTask. The task reports activity changes to the listener and reposts
 * itself. The state fields are package-visible because those helper classes read and write them
 * directly.
 */
package com.pelvitec.asimov.update.downloader.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 
 * Custom network events monitor that polls traffic counters
 * at a delay to determine whether mobile traffic is active.<br>
 * 
 * <p>Observes screen state events to determine when data is flowing and when device's screen is off.
 * Polling does not take place when screen is on.</p>
 * 
 */
public class DataCounterPoller extends Handler implements PhoneStateMonitor {

	private static final String TAG = DataCounterPoller.class.getSimpleName();
	
	/**
	 * Delay in milliseconds between polls, read by TrafficPollTask each time it reposts itself.
	 */
	static int POLL_INTERVAL_MS = 1000;

    private final PhoneStateListener dataStateListener; 
    private Context context;
    Runnable pollTask;
	private ScreenStateReceiver screenReceiver;
	private TelephonyManager telephony;
	boolean screenOn;
	int dataState;
	int dataActivity;
	/**
	 * Guards receiverRegistered together with the receiver register and unregister calls.
	 */
	Object lock = new Object();
	boolean running;
	long rxBytes;
	long txBytes;
	boolean receiverRegistered;
	PhoneStateListener listener;
	DataCounterPoller handler;
	
	public DataCounterPoller(Context context) {
		super();
		pollTask = new TrafficPollTask(this);
		handler = this;
		this.context = context;
		telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		screenReceiver = new ScreenStateReceiver(this);
		dataStateListener = new DataStateListener(this);
	}
	
	private void resetCounters() {
		rxBytes = 0;
		txBytes = 0;
	}

	@Override
	public final void start() {
		// On phone types other than GSM or CDMA nothing is registered and running is not set, so
		// no poll gets scheduled.
		if(TelephonyManager.PHONE_TYPE_GSM == telephony.getPhoneType() || TelephonyManager.PHONE_TYPE_CDMA == telephony.getPhoneType()) {
			running = true;
			resetCounters();
			
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			synchronized(lock) {
				context.registerReceiver(screenReceiver, filter);
				receiverRegistered = true;
			}

			telephony.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			
			// Initial data and screen state are read after registering. The poll task is posted
			// only by the listener or the receiver, when they see a connected state with the
			// screen off.
			dataState = telephony.getDataState();
			this.screenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
		}
	}

	@Override
	public final void setListener(PhoneStateListener aListener) {
		this.listener = aListener;
	}

	@Override
	public final void stop() {
		running = false;
		resetCounters();

		telephony.listen(dataStateListener, PhoneStateListener.LISTEN_NONE);
		synchronized(lock) {
			// The flag prevents unregistering a receiver that is not registered, which Android
			// rejects with an IllegalArgumentException.
			if(receiverRegistered) {
				context.unregisterReceiver(screenReceiver);
				receiverRegistered = false;
			}
		}
		handler.removeCallbacks(pollTask);
	}

}
