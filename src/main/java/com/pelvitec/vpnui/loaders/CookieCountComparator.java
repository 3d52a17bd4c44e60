/*
 * Orders CookieBlockedInfo objects by blocked count, largest first. Equal counts return 0, so
 * Collections.sort, being stable, keeps their previous order.
 */
package com.pelvitec.vpnui.loaders;

import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;

import java.util.Comparator;

final class CookieCountComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        
        final CookieBlockedInfo a1 = (CookieBlockedInfo)o1;
        final CookieBlockedInfo a2 = (CookieBlockedInfo)o2;
        
        final int a1Count = a1.getBlockedCount();
        final int a2Count = a2.getBlockedCount();
        
        if (a1Count == a2Count)
            return 0;
        
        return a1Count > a2Count ? -1:1;

    }
    
}
