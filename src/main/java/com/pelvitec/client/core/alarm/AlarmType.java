/*
 * Lists the kinds of alarm. A singleton kind yields an id made of its name alone, so at most one
 * alarm of that kind is kept in the scheduler's map at a time.
 */
package com.pelvitec.client.core.alarm;

public enum AlarmType {

    KEEP_ALIVE(true),

    KEEP_ALIVE_TIMEOUT(true),

    RELAY_RECONNECT(true),

    INACTIVITY_TIMEOUT(true),

    TIMEOUT,

    TIMEOUT_WAKEUP(false),

    MSISDN_TIMEOUT(true),

    MSISDN_PERIODIC_REVALIDATION(true),

    MSISDN_VALIDATION(true),

    LOCATION_UPDATA(true),

    CPU_USAGE_MONITOR(true),

    FOREGROUND_APP_MONITOR(true),

    DC_PAUSE_RESTRICTIONS(true);

    private final boolean singleton;

    private final boolean wakeup;

    /**
     * TIMEOUT uses this constructor, so it is not a singleton.
     */
    private AlarmType()
    {
        this(false);
    }

    /**
     * 
     * @param singleton
     *            true for singleton alarms. id will be alarm type only.
     */
    private AlarmType(boolean singleton)
    {
        this.singleton = singleton;
        // Because of this, every constant reports isWakeup as false, and the scheduler uses plain
        // RTC rather than RTC_WAKEUP for all of them.
        this.wakeup = false;
    }

    public boolean isSingleton()
    {
        return singleton;
    }

    public boolean isWakeup()
    {
        return wakeup;
    }
}
