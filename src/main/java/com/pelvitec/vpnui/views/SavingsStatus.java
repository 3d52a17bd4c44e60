/*
 * Header states that SavingsFragment.updateWarning stores and that its action-button handler
 * reads.
 */
package com.pelvitec.vpnui.views;

public enum SavingsStatus {
    NONE,
    WIFI,
    VPN_OFF,
    OC_OFF,
    CERTIFICATE
}
