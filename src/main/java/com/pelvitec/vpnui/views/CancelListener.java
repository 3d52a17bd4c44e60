/*
 * Negative-button handler for the restrictions dialog; its click does nothing, so no edited option
 * is saved.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
	final DataTypeFragment frag;
	
	CancelListener(DataTypeFragment fragment) {
		frag = fragment;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
