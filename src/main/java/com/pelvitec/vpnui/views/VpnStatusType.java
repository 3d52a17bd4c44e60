/*
 * Status kinds with the same first five constants as SavingsStatus, in the same order, plus
 * MOBILE_OVERRIDE.
 */
package com.pelvitec.vpnui.views;

public enum VpnStatusType {
    NONE,
    WIFI,
    VPN_OFF,
    OC_OFF,
    CERTIFICATE,
    MOBILE_OVERRIDE
}
