/*
 * Orders time-saved entries by savedMinutes, largest first. With 30 and 10, compare returns -1, so
 * the 30 entry sorts ahead; equal values return 0.
 */
package com.pelvitec.vpnui.loaders;

import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;

import java.util.Comparator;

final class AppTimeSavedComparator implements Comparator
{
    @Override
    public final int compare(Object arg0, Object arg1)
    {
        AppTimeSavedDetail first = (AppTimeSavedDetail) arg0;
        AppTimeSavedDetail second = (AppTimeSavedDetail) arg1;
        return (first.savedMinutes == second.savedMinutes) ? 0 : ((first.savedMinutes > second.savedMinutes) ? -1 : 1);
    }
    
}
