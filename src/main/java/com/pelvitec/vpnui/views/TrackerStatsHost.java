/*
 * Lets the activity hosting TrackerStatsFragment take part in its loading. refreshLoader checks
 * isLoaded, then calls cancel when forcing a load, and onChanged calls reset.
 */
package com.pelvitec.vpnui.views;

public interface TrackerStatsHost {
    boolean isLoaded();

    void reset();

    void cancel();
}
