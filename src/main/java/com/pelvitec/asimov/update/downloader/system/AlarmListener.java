/*
 * Callback that an AlarmScheduler calls once a scheduled delay has passed.
 */
package com.pelvitec.asimov.update.downloader.system;

public interface AlarmListener {
    void onAlarm();
}
