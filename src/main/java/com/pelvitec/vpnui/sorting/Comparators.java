package com.pelvitec.vpnui.sorting;

import com.pelvitec.asimov.ocengine.common.CookieSummary;

import java.util.Comparator;

/**
 * Shared list orders.
 */
public final class Comparators {

    /**
     * Most blocked first; equal counts by name (domain or app), so the order is stable.
     */
    public static final Comparator<CookieSummary> COOKIE_SUMMARY = new Comparator<CookieSummary>() {
        public int compare(CookieSummary first, CookieSummary second) {
            if (first.getBlockedCount() != second.getBlockedCount()) {
                return (first.getBlockedCount() > second.getBlockedCount()) ? -1 : 1;
            }
            return String.valueOf(first.getDomain()).compareTo(String.valueOf(second.getDomain()));
        }
    };

    private Comparators() {
    }
}
