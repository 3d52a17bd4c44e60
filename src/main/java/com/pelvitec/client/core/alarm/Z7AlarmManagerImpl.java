package com.pelvitec.client.core.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.PreferenceStore;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SystemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Process-wide registry of alarms on top of Android's AlarmManager, keyed by each alarm's Uri id.
 * Every intent carries this process's uid so the receiver can detect alarms left over from an
 * earlier process.
 */
public class Z7AlarmManagerImpl implements AlarmScheduler
{
    static final TaggedLogger LOG = TaggedLogger.getInstance(Z7AlarmManagerImpl.class);

    /**
     * volatile is needed for the double-checked locking in getInstance.
     */
    private static volatile Z7AlarmManagerImpl instance;

    static final String UID_PREF_NAME = "ALARM_MANAGER_UID_PREF_NAME";

    AlarmManager alarmManager = (AlarmManager) AppContext.appContext.getSystemService(Context.ALARM_SERVICE);

    Map<Uri, Alarm> alarmsByUri = new HashMap<Uri, Alarm>();

    /**
     * The default handler runs alarm tasks on a dedicated thread, not on the receiver's thread.
     */
    Handler handler = new Handler(
            SystemUtils.startHandlerThread(AlarmScheduler.class.getSimpleName() + "Handler").getLooper());

    /**
     * A random seed is used only on the first run. The constructor stores uid + 1, so every
     * process lifetime gets a different uid. For example, a stored 41 means this process uses 41
     * and the next one reads 42.
     */
    final long uid = PreferenceStore.getLong(UID_PREF_NAME, Long.valueOf(new Random().nextLong()));

    private Z7AlarmManagerImpl()
    {
        // update uid for next process lifetime
        PreferenceStore.putLong(UID_PREF_NAME, Long.valueOf(uid + 1L));
    }

    public static Z7AlarmManagerImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (Z7AlarmManagerImpl.class)
            {
                if (null == instance)
                {
                    instance = new Z7AlarmManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * The Uri set as data separates PendingIntents for different ids. Extras do not take part in
     * that matching, so the uid does not. FLAG_CANCEL_CURRENT replaces any match with a new intent
     * carrying this uid.
     */
    static PendingIntent buildPendingIntent(Uri id, long uid)
    {
        Intent intent = new Intent(AppContext.appContext, Z7AlarmManagerImpl$Z7AlarmManagerReceiver.class);
        intent.setData(id);
        intent.putExtra(UID_PREF_NAME, uid);
        return PendingIntent.getBroadcast(AppContext.appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void cancelPendingIntent(PendingIntent pendingIntent)
    {
        // cancel alarm with the system
        alarmManager.cancel(pendingIntent);
    }

    public boolean scheduleAlarm(Alarm alarm)
    {
        if (LOG.isInfoEnabled())
        {
            LOG.info("scheduling alarm: " + alarm);
        }

        // specify which version of the alarm we are about to set
        alarm.setUid(uid);
        // The intent is made before the alarm is stored, so a cancel on another thread never
        // finds the alarm without it.
        PendingIntent pi = buildPendingIntent(alarm.getId(), uid);
        alarm.setPendingIntent(pi);

        // store alarm
        Alarm previous = null;
        // The lookup and the replacement happen under one lock, so two schedules of the same id
        // cannot both miss each other.
        synchronized (alarmsByUri)
        {
            previous = alarmsByUri.get(alarm.getId());
            alarmsByUri.put(alarm.getId(), alarm);
        }

        // if alarm is started twice, cancel previous alarm
        if (previous != null)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("removing previous alarm with same id: " + previous);
            }

            // cancel alarm with the system
            alarmManager.cancel(previous.getPendingIntent());
        }

        // schedule the new alarm
        // Both branches use wall-clock RTC, so the trigger time is in milliseconds since the
        // epoch.
        if (alarm.isRepeating())
        {
            alarmManager.setRepeating(alarm.isWakeup() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
                    alarm.getTriggerTime(), alarm.getIntervalMillis(), pi);
        }
        else
        {
            alarmManager.set(alarm.isWakeup() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, alarm.getTriggerTime(), pi);
        }

        // true if an alarm with the same id was replaced
        return previous == null ? false : true;
    }

    /**
     * Only alarms held in the registry are cancelled with the system; otherwise this returns
     * false.
     */
    public boolean cancelAlarm(Alarm alarm)
    {
        if (LOG.isInfoEnabled())
        {
            LOG.info("canceling alarm: " + alarm.getId());
        }

        Alarm removed = null;
        synchronized (alarmsByUri)
        {
            removed = alarmsByUri.remove(alarm.getId());
        }

        if (null == removed)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("alarm not found!");
            }
            return false;
        }
        else
        {
            cancelPendingIntent(removed.getPendingIntent());
        }
        return true;
    }

    public boolean isScheduled(Alarm alarm)
    {
        // A null alarm counts as not scheduled.
        if (null == alarm)
        {
            return false;
        }

        synchronized (alarmsByUri)
        {
            return alarmsByUri.containsKey(alarm.getId());
        }
    }

}
