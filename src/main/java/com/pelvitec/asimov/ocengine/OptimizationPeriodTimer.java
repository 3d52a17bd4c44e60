/*
 * Drives the daily optimization window with one AlarmManager RTC alarm delivered back to itself as
 * a broadcast. reschedule reads the start and end hour and minute saved in SharedPreferences,
 * checks them and arms the first alarm. Each onReceive then alternates on afterEndTime: a start
 * firing enables optimization and arms the end alarm, and an end firing disables it and arms the
 * next start. Enable and disable go through OptimizationTrigger to
 * OptimizationConditionControl.setPeriodOptEnabled. Because the PendingIntent is reused and an
 * armed alarm is cancelled before a new one is set, at most one alarm is live.
 */
package com.pelvitec.asimov.ocengine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.Calendar;

final class OptimizationPeriodTimer extends BroadcastReceiver {
	/**
	 * Set when an alarm is armed and cleared when it fires, so scheduleAlarm knows whether to
	 * cancel first.
	 */
	private volatile boolean armed = false;
	private Context context = AppContext.appContext;

	final OptimizationTrigger trigger;

	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;

	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	// if current time is after endTime now
	private boolean afterEndTime;

	public OptimizationPeriodTimer(OptimizationTrigger trigger) {
		this.trigger = trigger;
		this.armed = false;
		this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent("com.pelvitec.asimov.ocengine.OptimizationPeriodTimer");
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action; the same
		// instance is reused for every alarm.
		this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, i,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Registered for the same action as the alarm, so each firing arrives at onReceive.
		VpnUtils.registerAppReceiver(this.context, this, new IntentFilter(i.getAction()));

		this.afterEndTime = false;
		// -1 marks the times as not yet loaded; reschedule overwrites them.
		this.endHour =  this.endMinute = this.startHour = this.startMinute = -1;
	}

	// / Schedule a timer to wake up at timeAt
	private boolean scheduleAlarm(long timeAt) {
		// A negative time, such as the -1 the schedule getters return on failure, is refused and
		// leaves any armed alarm in place. RTC alarms do not wake the device and are delivered on
		// the next wake.
		boolean ret = true;
		if (timeAt < 0) {
			OptimizationConditionControl.log.warn("incorrect time, cancel schedule");
			ret = false;
		} else {
			// add 10 ms to trigger the timer
			timeAt += 10;

			if (this.armed) {
				this.alarmManager.cancel(this.pendingIntent);
			}

			this.alarmManager.set(AlarmManager.RTC, timeAt, this.pendingIntent);

			this.armed = true;
			if (TaggedLogger.isDebugEnabled()) {
				OptimizationConditionControl.log.debug("[" + (System.currentTimeMillis()) + "] ::ScheduleAfter() Arming Alarm Timer to" + 
						" enable/disable optmization in " + (timeAt - System.currentTimeMillis()) + " ms");
			}
		}

		return ret;
	}

	/**
	 * For a window of 08:00 to 22:00: at 23:15 it returns tomorrow at 08:00, at 06:30 today at
	 * 08:00, and at 12:00 the current time, so the alarm fires at once. Only the hour and minute
	 * are set, so the current seconds carry over.
	 */
	private long getStartScheduleMS() {
		long ret = -1;

		try {
			Calendar c = Calendar.getInstance();
			int nowHour = c.get(Calendar.HOUR_OF_DAY);
			int nowMinute = c.get(Calendar.MINUTE);

			if (nowHour > this.endHour || ((nowHour == this.endHour)&& nowMinute >= this.endMinute)) {
				OptimizationConditionControl.log.debug("getStartScheduleMS,after endtime");
				c.set(Calendar.HOUR_OF_DAY, this.startHour);
				c.set(Calendar.MINUTE, this.startMinute);
				c.add(Calendar.DATE, 1);
				ret = c.getTimeInMillis();
			} else if (nowHour < this.startHour || ((nowHour == this.startHour)&& nowMinute < this.startMinute)) {
				OptimizationConditionControl.log.debug("getStartScheduleMS,before start time");
				c.set(Calendar.HOUR_OF_DAY, this.startHour);
				c.set(Calendar.MINUTE, this.startMinute);
				ret = c.getTimeInMillis();
			} else {
				OptimizationConditionControl.log.debug("getStartScheduleMS,between start and end time");
				c = Calendar.getInstance();
				ret = c.getTimeInMillis();
			}
		} catch (Exception e) {
			OptimizationConditionControl.log.warn("failed to getStartScheduleMS:" + e.toString());
		}

		OptimizationConditionControl.log.debug("getStartScheduleMS:"
				+ (ret - System.currentTimeMillis()) + "ms later");

		return ret;
	}

	/**
	 * Always uses today's date; onReceive calls it right after a start firing, when the end is
	 * still ahead. A time already past makes AlarmManager fire at once.
	 */
	private long getEndScheduleMS() {
		long ret = -1;

		try {
			Calendar c = Calendar.getInstance();

			c.set(Calendar.HOUR_OF_DAY, this.endHour);
			c.set(Calendar.MINUTE, this.endMinute);
			ret = c.getTimeInMillis();
		} catch (Exception e) {
			OptimizationConditionControl.log.warn("failed to getEndScheduleMS:" + e.toString());
		}

		OptimizationConditionControl.log.debug("getEndScheduleMS:" + (ret - System.currentTimeMillis()) + "ms later");

		return ret;
	}

	/*
	 * get period opt config time and set a schedule for start and end time or enable optimization period
	 */
	public final void reschedule() {
		SharedPreferences sp = this.context.getSharedPreferences(this.context.getPackageName(), 0);
		this.startHour = sp.getInt("KEY_OPT_START_HOUR", -1);
		this.startMinute = sp.getInt("KEY_OPT_START_MINUTE", -1);
		this.endHour = sp.getInt("KEY_OPT_END_HOUR", -1);
		this.endMinute = sp.getInt("KEY_OPT_END_MINUTE", -1);
		OptimizationConditionControl.log.info("OptimizationPeriodTimer::run():optmization start time:"+ this.startHour + "/"+ this.startMinute + ",end time:"+ this.endHour + "/"+ this.endMinute);

		// True here means the feature is off: equal start and end times, including both unset at
		// -1, disable the period.
		boolean optEnabled = (this.startHour == this.endHour&& this.startMinute == this.endMinute);
		OptimizationConditionControl.log.debug("Optimization Period feature is enable:" + !optEnabled);

		if (optEnabled) {
			OptimizationConditionControl.log.info("Optimization Period feature is not enabled");
			return;
		}

		if (this.startHour < 0 || this.startMinute < 0) {
			OptimizationConditionControl.log.warn("incorrect optimization start time");
			return;
		}

		// An end of 00:00 is rejected along with unset values, since both hour and minute are at
		// most 0.
		if (this.endHour <= 0 && this.endMinute <= 0) {
			OptimizationConditionControl.log.warn("incorrect optimization end time");
			return;
		}

		Calendar c = Calendar.getInstance();
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);

		// After the end, afterEndTime is set and the alarm is armed for now, so the first firing
		// disables optimization.
		boolean timeAfterEnd = (nowHour > this.endHour || ((nowHour == this.endHour)&& nowMinute >= this.endMinute));
		if (timeAfterEnd) {
			OptimizationConditionControl.log.debug("OptimizationPeriodTimer: after end time, try to disable optimization");
			this.afterEndTime = true;// future process will disabled first

			c = Calendar.getInstance();
			this.scheduleAlarm(c.getTimeInMillis()); // start shortly to
			// disable optimization
		} else {
			this.afterEndTime = false;
			// Before or inside the window; inside it, getStartScheduleMS returns now, so
			// optimization is enabled at once.
			this.scheduleAlarm(this.getStartScheduleMS());
		}
	}

	@Override
	public final void onReceive(Context ctx, Intent intent) {
		if (TaggedLogger.isDebugEnabled()) {
			OptimizationConditionControl.log.debug("[" + (System.currentTimeMillis())+ "] OptimizationPeriodTimer::onReceive() Timer reach received");
		}

		// A fired RTC alarm is no longer pending, so there is nothing left to cancel.
		this.armed = false;

		// see fixed end time is previous reached
		if (!this.afterEndTime) {
			this.trigger.enableOptimization();
			// mark current state as enabled
			this.afterEndTime = true;
			// For example, a start firing at 08:00 enables optimization and arms the alarm for
			// 22:00 today, when the else branch disables it and arms tomorrow's 08:00.
			this.scheduleAlarm(this.getEndScheduleMS());
		} else {
			this.trigger.disableOptimization();
			// First reach period optimization is disabled,try reschedule for other day
			this.afterEndTime = false;
			this.scheduleAlarm(this.getStartScheduleMS());
		}
	}
}
