/*
 * Builds an AlarmImpl from a type and a task, and fixes the alarm's Uri id at construction. The
 * setters fill in the trigger time and interval, and build checks the required fields before it
 * hands the alarm over.
 */
package com.pelvitec.client.core.alarm;

import android.net.Uri;

final public class AlarmBuilder
{

    private AlarmImpl alarm;

    // constructors

    public AlarmBuilder(AlarmType type, Runnable task)
    {
        alarm = new AlarmImpl(type, task);
        // The id is set here once, so every alarm of a singleton type gets the same id and
        // replaces the previous one when scheduled.
        alarm.id = buildAlarmId(type, task);
    }

    /**
     * Returns the same AlarmImpl on every call, so setter calls made after build still change the
     * alarm that was returned.
     */
    public AlarmImpl build()
    {
        if (null == alarm.id)
        {
            throw new IllegalStateException("attempt to build alarm without id!");
        }
        if (null == alarm.alarmType)
        {
            throw new IllegalStateException("attempt to build alarm without alarm type!");
        }
        if (null == alarm.task)
        {
            throw new IllegalStateException("attempt to build alarm without task!");
        }

        return alarm;
    }

    public AlarmBuilder setTriggerTime(long triggerTime)
    {
        alarm.triggerTime = triggerTime;
        return this;
    }

    public AlarmBuilder setIntervalMillis(long intervalMillis)
    {
        alarm.intervalMillis = intervalMillis;
        return this;
    }

    // helpers

    protected static Uri buildAlarmId(AlarmType type, Runnable task)
    {
        // Example: KEEP_ALIVE gives the path KEEP_ALIVE, while TIMEOUT with a task whose hashCode
        // is 42 gives TIMEOUT/42. Non-singleton tasks therefore get distinct ids only as far as
        // their hash codes differ.
        Uri.Builder builder = new Uri.Builder().encodedPath(type.name());

        if (!type.isSingleton())
        {
            Integer taskId = task.hashCode();
            builder.appendPath(taskId.toString());
        }

        return builder.build();
    }
}
