package com.pelvitec.vpnui.views;

/**
 * Period that the tabs, loaders and screens show data for. Loader ids and the
 * TIME_RANGE_KEY extras rely on the ordinals: LASTDAY = 0, LASTWEEK = 1, PLAN = 2.
 */
public enum BillingPeriod {
    LASTDAY,
    LASTWEEK,
    PLAN
}
