/*
 * Describes an alarm as the scheduler sees it: a Uri key, an RTC trigger time and interval, a task
 * to post, and the uid and PendingIntent that the scheduler attaches when it schedules the alarm.
 */
package com.pelvitec.client.core.alarm;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Handler;

public interface Alarm
{

    public Uri getId();

    public void setUid(long uid);

    public void setPendingIntent(PendingIntent pi);

    public long getTriggerTime();

    public boolean isWakeup();

    public boolean isRepeating();

    public long getIntervalMillis();

    public Runnable getTask();

    public PendingIntent getPendingIntent();

    public Handler getHandler();
}
