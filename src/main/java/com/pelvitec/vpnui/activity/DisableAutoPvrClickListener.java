/*
 * Logs a disable event, turns off the reboot-connect preference and finishes the activity.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;

import com.pelvitec.vpnui.util.VpnPreferences;

final class DisableAutoPvrClickListener implements
		DialogInterface.OnClickListener {

	final PrepareVPNAfterReboot activity;

	DisableAutoPvrClickListener(PrepareVPNAfterReboot prepareVPNAfterReboot) {
		this.activity = prepareVPNAfterReboot;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppEvents.logContentView("VPN",
				"VPN_AUTO_PVR_DISABLE");
		// Only this listener writes the preference; the enable listener leaves it unchanged.
		VpnPreferences.setRebootVpnConnect(activity, false);
		activity.finish();
	}
}
