/*
 * Runs on the scheduler's Handler and calls the listener's onAlarm. It reads the listener only
 * when it runs, so a cancel() that comes first drops the alarm.
 */
package com.pelvitec.asimov.update.downloader.system;

final class AlarmFireTask implements Runnable {

    final BroadcastAlarmScheduler scheduler;

    AlarmFireTask(BroadcastAlarmScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        if (scheduler.listener != null) {
            scheduler.listener.onAlarm();
        }
    }
}
