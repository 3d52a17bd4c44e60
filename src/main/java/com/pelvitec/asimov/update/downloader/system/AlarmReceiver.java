/*
 * Receiver that BroadcastAlarmScheduler registers for its own alarm action. When the broadcast
 * arrives it hands control back to that scheduler, which unregisters the receiver and posts the
 * listener callback.
 */
package com.pelvitec.asimov.update.downloader.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AlarmReceiver extends BroadcastReceiver {

    final BroadcastAlarmScheduler scheduler;

    AlarmReceiver(BroadcastAlarmScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        scheduler.onAlarmFired();
    }
}
