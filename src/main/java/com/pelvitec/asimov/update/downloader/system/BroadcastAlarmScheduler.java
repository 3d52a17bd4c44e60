/*
 * Builds delayed callbacks on AlarmManager. schedule() registers a new AlarmReceiver for an action
 * unique to this instance and sets an elapsed-realtime alarm with the matching broadcast
 * PendingIntent. When the broadcast arrives, onAlarmFired() unregisters the receiver and posts an
 * AlarmFireTask to the Handler, and that task calls the stored listener. cancel() clears the
 * alarm, the receiver and the listener.
 */
package com.pelvitec.asimov.update.downloader.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.pelvitec.vpnui.util.VpnUtils;

public final class BroadcastAlarmScheduler implements AlarmScheduler {

    private AlarmManager alarmManager;

    private Handler handler;

    private Context context;

    private PendingIntent pendingIntent;

    AlarmListener listener;

    private BroadcastReceiver receiver;

    public BroadcastAlarmScheduler(Context context, Handler handler) {
        this.context = context;
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        this.handler = handler;
        // Adding this object's toString to the action makes the intent, and the receiver filter
        // built the same way, specific to this instance.
        this.pendingIntent = PendingIntent.getBroadcast(this.context, 1,
                new Intent("com.pelvitec.asimov.update.ALARM_ACTION" + this), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public final void cancel() {
        alarmManager.cancel(pendingIntent);
        unregister();
        listener = null;
    }

    @Override
    public final void schedule(long delayMs, AlarmListener listener) {
        long scheduledTime = SystemClock.elapsedRealtime() + delayMs;
        // Drops any receiver from an earlier schedule call, so only one receiver is ever
        // registered at a time.
        unregister();

        receiver = new AlarmReceiver(this);
        final IntentFilter intentFilter = new IntentFilter("com.pelvitec.asimov.update.ALARM_ACTION" + this);
        VpnUtils.registerAppReceiver(context, receiver, intentFilter);

        this.listener = listener;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, scheduledTime, pendingIntent);
    }

    protected final void onAlarmFired() {
        unregister();
        handler.post(new AlarmFireTask(this));
    }
}
