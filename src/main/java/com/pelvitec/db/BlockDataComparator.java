/*
 * Orders BlockDataInfo entries newest first by getTime and breaks ties by app name in natural
 * String order. The raw Comparator casts both arguments, so anything other than BlockDataInfo
 * throws ClassCastException.
 */
package com.pelvitec.db;

import com.pelvitec.asimov.ocengine.common.BlockDataInfo;

import java.util.Comparator;

final class BlockDataComparator implements Comparator {
    /**
     * first, compare timestamp (later ones first)
     * if timestamps are equal, compare appname
     */
    @Override
    public final int compare(Object left_, Object right_) {
        // The default of -1 is the case where left is later, so left sorts first.
        int result = -1;
        BlockDataInfo left = (BlockDataInfo)left_;
        BlockDataInfo right = (BlockDataInfo)right_;

        if (left.getTime() < right.getTime()) {
            result = 1;
        } else if (left.getTime() == right.getTime()) {
            result = left.getAppName().compareTo(right.getAppName());
        }

        return result;
    }
    
}
