/*
 * Handles alarm broadcasts from the system. It ignores events once the app context is gone and
 * cancels the system alarm when the event's uid differs from the manager's current uid. It then
 * looks the alarm up by the intent's data Uri, removes it if it is one-shot, and posts its task to
 * a Handler. The lookup and removal take the map's lock, the same lock that scheduleAlarm and
 * cancelAlarm use.
 */
package com.pelvitec.client.core.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.pelvitec.client.core.AppContext;

import java.util.Map;

/**
 * Handles intents from Android's AlarmManager service
 * 
 */
public class Z7AlarmManagerImpl$Z7AlarmManagerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Z7AlarmManagerImpl.LOG.isInfoEnabled())
        {
            Z7AlarmManagerImpl.LOG.info("received alarm intent: " + intent.getData());
        }

        // Without an app context the manager singleton cannot obtain the AlarmManager service, so
        // events that arrive then are dropped.
        if (AppContext.appContext == null)
        {
            if (Z7AlarmManagerImpl.LOG.isInfoEnabled())
            {
                Z7AlarmManagerImpl.LOG.info("legacy event after service shutdown. ignoring...");
            }
            return;
        }

        Uri id = intent.getData();

        if (id == null)
        {
            if (Z7AlarmManagerImpl.LOG.isDebugEnabled())
            {
                Z7AlarmManagerImpl.LOG.debug("received empty alarmId!");
            }
        }
        else
        {
            if (Z7AlarmManagerImpl.LOG.isDebugEnabled())
            {
                Z7AlarmManagerImpl.LOG.debug("processing alarm with id: " + id);
            }
        }

        // A value of -1 marks an intent that lacks the extra; it matches the manager's uid only if
        // that uid happens to be -1.
        long eventUid = intent.getLongExtra(Z7AlarmManagerImpl.UID_PREF_NAME, -1);

        if (Z7AlarmManagerImpl.LOG.isDebugEnabled())
        {
            Z7AlarmManagerImpl.LOG.debug("uid: " + eventUid + " manager uid: " + Z7AlarmManagerImpl.getInstance().uid);
        }

        // The stored uid moves forward each time a manager is created in a new process, so a
        // mismatch marks an alarm set by an earlier process. Processing still continues below
        // after the cancel.
        if (eventUid != Z7AlarmManagerImpl.getInstance().uid)
        {
            if (Z7AlarmManagerImpl.LOG.isDebugEnabled())
            {
                Z7AlarmManagerImpl.LOG.debug("received intent with invalid manager uid. canceling!");
            }

            // Intent matching ignores extras, so this cancels whatever system alarm is registered
            // for this id, whatever uid it carried.
            Z7AlarmManagerImpl.getInstance().cancelPendingIntent(Z7AlarmManagerImpl.buildPendingIntent(id, eventUid));
        }

        final Map<Uri, Alarm> alarmsByUri = Z7AlarmManagerImpl.getInstance().alarmsByUri;
        Alarm alarm = null;

        synchronized (alarmsByUri)
        {
            alarm = alarmsByUri.get(id);

            // Repeating alarms stay in the map so that later firings of the same id still find
            // them.
            if (alarm != null && !alarm.isRepeating())
            {
                if (Z7AlarmManagerImpl.LOG.isDebugEnabled())
                {
                    Z7AlarmManagerImpl.LOG.debug("alarm removed: " + alarm);
                }

                alarmsByUri.remove(id);
            }
        }

        if (alarm == null)
        {
            if (Z7AlarmManagerImpl.LOG.isDebugEnabled())
            {
                Z7AlarmManagerImpl.LOG.debug("alarm not found! will create pending intent and cancel the event!");
            }

            // The uid 0 has no effect on matching; it only builds an intent equal to the
            // registered one so that its system alarm is cancelled.
            Z7AlarmManagerImpl.getInstance().cancelPendingIntent(Z7AlarmManagerImpl.buildPendingIntent(id, 0));
        }
        else
        {
            Handler handler;

            if (alarm.getHandler() != null)
            {
                handler = alarm.getHandler();
            }
            else
            {
                if (Z7AlarmManagerImpl.LOG.isDebugEnabled())
                {
                    Z7AlarmManagerImpl.LOG.debug("using default handler for processing");
                }

                handler = Z7AlarmManagerImpl.getInstance().handler;
            }

            // The task then runs on that handler's thread rather than inside onReceive.
            if (handler != null)
            {
                handler.post(alarm.getTask());
            }
        }
    }
}
