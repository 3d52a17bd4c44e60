package com.pelvitec.client.core.alarm;

/**
 * Marker for schedulers of {@link Alarm}s, implemented by {@link Z7AlarmManagerImpl}.
 */
public interface AlarmScheduler
{
}
