/*
 * Negative-button handler for the restriction dialog; it saves nothing, so ticks made in the
 * dialog are dropped.
 */
package com.pelvitec.vpnui.adapters;

import android.content.DialogInterface;

final class RestrictionCancelListener implements
		DialogInterface.OnClickListener {
	final RestrictionDialogListener owner;
	
	RestrictionCancelListener(RestrictionDialogListener aAdapter) {
		owner = aAdapter;
	}
	
	@Override
	public final void onClick(DialogInterface aDialog, int which) {
		// do nothing, just close
	}

}
