/*
 * Mutable alarm state. AlarmBuilder fills it through package-private fields, and the scheduler
 * fills it through setUid and setPendingIntent; the getters feed the code that schedules and
 * receives alarms.
 */
package com.pelvitec.client.core.alarm;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Handler;

final public class AlarmImpl implements Alarm
{

    /**
     * This is the key in the scheduler's alarm map and the data Uri of the broadcast intent. It
     * must not change while the alarm is scheduled, or cancel and lookup will not find the alarm.
     */
    Uri          id;

    AlarmType    alarmType;

    /**
     * This field has no setter, so it stays false and both the scheduler and the receiver treat
     * every alarm as one-shot.
     */
    private boolean      repeating;

    // the following are used for rtc alarm
    long         triggerTime;
    long         intervalMillis;

    Runnable     task;

    private long uid;

    private PendingIntent pendingIntent;

    /**
     * Nothing here assigns this field, so getHandler returns null and the receiver posts the task
     * on the manager's handler instead.
     */
    private Handler       handler;

    AlarmImpl(AlarmType alarmType, Runnable task)
    {
        this.alarmType = alarmType;
        this.task = task;
    }

    @Override
    public Uri getId()
    {
        return id;
    }

    @Override
    public void setUid(long uid)
    {
        this.uid = uid;
    }

    @Override
    public void setPendingIntent(PendingIntent pi)
    {
        this.pendingIntent = pi;
    }

    @Override
    public long getTriggerTime()
    {
        return triggerTime;
    }

    @Override
    public boolean isWakeup()
    {
        return alarmType.isWakeup();
    }

    @Override
    public boolean isRepeating()
    {
        return repeating;
    }

    @Override
    public long getIntervalMillis()
    {
        return intervalMillis;
    }

    @Override
    public Runnable getTask()
    {
        return task;
    }

    @Override
    public PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }

    @Override
    public Handler getHandler()
    {
        return handler;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(80);
        builder.append("Z7AlarmImpl [id=").append(id);
        builder.append(", alarmType=").append(alarmType);
        builder.append(", repeating=").append(repeating);
        builder.append(", triggerTime=").append(triggerTime);
        builder.append(", intervalMillis=").append(intervalMillis);
        builder.append(", task=").append(task);
        builder.append("]");
        return builder.toString();
    }

}
