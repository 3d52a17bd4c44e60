/*
 * Dialog button listener that forwards to the activity's enableSavings, which either asks for VPN
 * consent or opens the tunnel directly.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;

final class EnableSavingsClickListener implements
		DialogInterface.OnClickListener {
	final VPNBaseActivity activity;

	EnableSavingsClickListener(VPNBaseActivity baseActivity) {
		this.activity = baseActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.enableSavings();
	}
}
