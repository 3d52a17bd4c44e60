/*
 * Dialog button listener that does nothing; the AlertDialog still closes, because its buttons
 * dismiss it by default.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;

final class NoOpClickListener implements
		DialogInterface.OnClickListener {
	final VPNBaseActivity activity;

	NoOpClickListener(VPNBaseActivity baseActivity) {
		this.activity = baseActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

	}
}
