/*
 * Keeps the owning listener's restrictions array, indexed [Upper, Lower, Daily, Roaming], in step
 * with each tick or untick in the restriction dialog.
 */
package com.pelvitec.vpnui.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class RestrictionChoiceListener implements
		DialogInterface.OnMultiChoiceClickListener {
	final RestrictionDialogListener owner;

	RestrictionChoiceListener(RestrictionDialogListener aAdapter) {
		owner = aAdapter;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which,
			boolean isChecked) {
		// Ticking Upper unticks Lower and the reverse, both in the array and on screen; Daily and
		// Roaming toggle freely.
		if (isChecked) {
			// [Up, Low] restrictions are mutually exclusive...
			if (which == 0) {
				owner.restrictions[1] = false;
				((AlertDialog) dialog).getListView()
						.setItemChecked(1, false);
			} else if (which == 1) {
				owner.restrictions[0] = false;
				((AlertDialog) dialog).getListView()
						.setItemChecked(0, false);
			}
			owner.restrictions[which] = true;
		} else {
			owner.restrictions[which] = false;
		}

	}
}
