/*
 * Handles the negative answer to the VPN permission question. It marks the permission dialog as
 * handled, then either shows the startup-connect question or finishes the activity.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;

import com.pelvitec.vpnui.util.VpnPreferences;

final class DeclineVpnClickListener implements
		DialogInterface.OnClickListener {

	final PrepareVPNAfterReboot activity;

	DeclineVpnClickListener(PrepareVPNAfterReboot prepareVPNAfterReboot) {
		this.activity = prepareVPNAfterReboot;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PrepareVPNAfterReboot.LOG.debug("No operation");
		VpnPreferences.setVpnPermissionDialogHandled(activity.getApplicationContext(), true);
		// The choice depends on the activity's dialog field. The startup question is wired to the
		// activity's enable and disable listeners, which both finish the activity when pressed.
		if (activity.dialog != null) {
			VPNBaseActivity.createStartupDialog(activity.enableAutoPvrClickListener, activity.disableAutoPvrClickListener, activity.self);
		} else {
			activity.finish();
		}
	}
}
