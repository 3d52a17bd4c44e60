/*
 * Orders AppADInfo objects by ad count, highest first. Equal counts compare as 0, so
 * Collections.sort, being stable, keeps their incoming order.
 */
package com.pelvitec.vpnui.loaders;

import com.pelvitec.asimov.ocengine.common.AppADInfo;

import java.util.Comparator;

final class AppAdCountComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        
        final AppADInfo a1 = (AppADInfo)o1;
        final AppADInfo a2 = (AppADInfo)o2;
        
        final int a1Count = a1.getAdCount();
        final int a2Count = a2.getAdCount();
        
        if (a1Count == a2Count)
            return 0;
        
        return a1Count > a2Count ? -1:1;

    }

}
