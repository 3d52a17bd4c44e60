/*
 * Closes the dialog by cancelling it when the button is pressed, with no other action.
 */
package com.pelvitec.vpnui.adapters;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	final RowClickListener parent;

	CancelDialogListener(RowClickListener parent) {
		this.parent = parent;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
