/*
 * Formats dates in the JVM's current default time zone: formatDate compares the default zone's ID
 * with the one last applied and switches to the new zone before formatting when it has changed.
 */
package com.pelvitec.crypto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class ZoneAwareDateFormat extends SimpleDateFormat {
    private String zoneId;

    public ZoneAwareDateFormat(String pattern) {
        super(pattern);
        this.zoneId = TimeZone.getDefault().getID();
    }

    public final String formatDate(Date date) {
        if (!this.zoneId.equals(TimeZone.getDefault().getID())) {
            TimeZone tz = TimeZone.getDefault();
            this.zoneId = tz.getID();
            super.setTimeZone(tz);
        }
        return super.format(date);
    }
}
