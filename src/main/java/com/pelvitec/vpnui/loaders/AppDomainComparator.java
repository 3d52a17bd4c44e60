/*
 * Orders HostCategoryEntry objects by getCategory, largest first. Ties return 0, so a stable sort
 * keeps their incoming order.
 */
package com.pelvitec.vpnui.loaders;

import com.pelvitec.asimov.ocengine.common.HostCategoryEntry;

import java.util.Comparator;

final class AppDomainComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        
        final HostCategoryEntry a1 = (HostCategoryEntry)o1;
        final HostCategoryEntry a2 = (HostCategoryEntry)o2;
        
        final int a1Count = a1.getCategory();
        final int a2Count = a2.getCategory();
        
        if (a1Count == a2Count)
            return 0;
        
        return a1Count > a2Count ? -1:1;

    }
    
}
