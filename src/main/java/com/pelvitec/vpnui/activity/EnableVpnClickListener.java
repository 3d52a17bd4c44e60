/*
 * Asks the system for VPN consent on the reboot-prepare activity, or reports consent at once when
 * it already exists.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;

final class EnableVpnClickListener implements
		DialogInterface.OnClickListener {

	final PrepareVPNAfterReboot activity;

	EnableVpnClickListener(PrepareVPNAfterReboot prepareVPNAfterReboot) {
		this.activity = prepareVPNAfterReboot;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		PrepareVPNAfterReboot.LOG.debug("enableSavings");
		// VpnService.prepare returns an intent when the user must still consent and null when
		// consent is already held.
		Intent intent = VpnService.prepare(activity.getApplicationContext());
		if (intent != null) {
			AppEvents.logContentView("VPN",
					"VPN_PermissionRequested");
			// Request code 0 marks the result of the system consent screen.
			activity.startActivityForResult(intent, 0);
		} else {
			// Calls the activity's own result handler with request code 2 and RESULT_OK, as if
			// consent were granted, so it can tell this case from a real consent result.
			activity.onActivityResult(2,
					Activity.RESULT_OK, null);
		}

	}
}
