/*
 * Callback for VPN state changes: one call when the VPN comes up, and one with an int reason when
 * it goes down.
 */
package com.pelvitec.vpnui.activity;

public interface VpnStateListener {

	void onVpnEnabled();

	void onVpnDisabled(int disableReason);

}
