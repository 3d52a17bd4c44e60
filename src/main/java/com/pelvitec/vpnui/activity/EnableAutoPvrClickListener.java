/*
 * Logs an enable event and finishes the activity without writing any preference, so the
 * reboot-connect setting keeps its current value.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;

final class EnableAutoPvrClickListener implements
		DialogInterface.OnClickListener {

	final PrepareVPNAfterReboot activity;

	EnableAutoPvrClickListener(PrepareVPNAfterReboot prepareVPNAfterReboot) {
		this.activity = prepareVPNAfterReboot;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppEvents.logContentView("VPN",
				"VPN_AUTO_PVR_ENABLE");
		activity.finish();
	}
}
