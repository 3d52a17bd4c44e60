/*
 * Schedules a wake-up of the engine through AlarmManager. wakeUpAfter sets a wall-clock alarm that
 * wakes the device and fires a broadcast for a private action. This same object is registered as
 * the receiver for that action, and onReceive hands a WakeUpTask to its own handler thread. Only
 * one alarm is outstanding at a time, because every call reuses the same PendingIntent.
 */
package com.pelvitec.asimov.ocengine.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SystemUtils;
import com.pelvitec.vpnui.util.VpnUtils;

public class WakeUpTimer extends BroadcastReceiver {
	final static TaggedLogger logger = TaggedLogger.getInstance(WakeUpTimer.class);

	private static volatile WakeUpTimer instance = null;
	private volatile boolean armed = false;		// This flag is being checked and set outside the sync block, so it needs to be volatile.
	
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private Runnable wakeUpRunnable;
	private Handler handler;
	private Context context;
	
	/**
	 * Built once by getInstance. The constructor both creates the alarm PendingIntent and
	 * registers this receiver, so the singleton must exist before any alarm can be delivered.
	 */
	private WakeUpTimer() {
		this.armed = false;
		this.wakeUpRunnable = new WakeUpTask(this);
		this.context = AppContext.appContext;
		
		this.alarmManager = (AlarmManager) this.context.getSystemService (Context.ALARM_SERVICE);

		Intent i = new Intent("com.pelvitec.asimov.ocengine.util.WakeUpTimer.alarm");
		this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);		
		VpnUtils.registerAppReceiver(this.context, this, new IntentFilter("com.pelvitec.asimov.ocengine.util.WakeUpTimer.alarm"));
		
		this.handler = new Handler(SystemUtils.startHandlerThread("WakeUpTimer").getLooper());
	}
	
	/**
	 * Double-checked locking on a volatile field, so concurrent first callers build only one
	 * instance.
	 */
	public static WakeUpTimer getInstance() {
		if (instance == null) {
			synchronized (WakeUpTimer.class) {
				if (instance == null) {
					instance = new WakeUpTimer();
					if (TaggedLogger.isDebugEnabled()) {
						logger.debug("::createInstance() Instance created");
					}
				}
			}
		}
		
		return instance;
	}
	
	public final void wakeUpAfter(int wakeUpTime) {
		// The delay is in milliseconds from now: wakeUpAfter(30000) at time T sets the alarm for T
		// + 30000.
		long alarmTime = System.currentTimeMillis() + wakeUpTime;
		
		if (armed) {
			alarmManager.cancel(pendingIntent);
		}
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		armed = true;
		
		if (TaggedLogger.isDebugEnabled()) {
			logger.debug("[" + System.currentTimeMillis() + "] ::wakeupAfter() Arming Alarm Timer to wake up in " + (alarmTime-System.currentTimeMillis()) + " ms");
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TaggedLogger.isDebugEnabled()) {
			logger.debug("[" + System.currentTimeMillis() + "] ::onReceive() Timer wake up signal received");
		}
		
		// Cleared before posting, so a wakeUpAfter call made from the task rearms as usual.
		armed = false;
		if (!handler.post(wakeUpRunnable)) {
            if (TaggedLogger.isErrorEnabled()) {
            	logger.error("Error posting message");
            }
        }
			
	}
}
