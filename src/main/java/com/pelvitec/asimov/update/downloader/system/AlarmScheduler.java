/*
 * Contract for scheduling a delayed AlarmListener callback and for cancelling it.
 */
package com.pelvitec.asimov.update.downloader.system;

public interface AlarmScheduler {

    void cancel();

    void schedule(long delay, AlarmListener listener);
}
