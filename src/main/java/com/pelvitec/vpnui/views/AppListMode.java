package com.pelvitec.vpnui.views;

/**
 * Which apps ManageAppsFragment lists; passed as its argument under R.string.arg.
 */
public enum AppListMode {
    /** Every app the service reports SSL options for. */
    ALLAPPS
}
