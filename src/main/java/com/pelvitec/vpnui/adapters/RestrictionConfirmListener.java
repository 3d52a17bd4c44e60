/*
 * Saves the dialog's choices on OK by packing the owner's four flags into one mask sent to the
 * service for this category, then refreshes the list and the fragment's warning state.
 */
package com.pelvitec.vpnui.adapters;

import android.content.DialogInterface;
import android.util.Log;

import com.pelvitec.app.ServiceApiManager;

final class RestrictionConfirmListener implements
		DialogInterface.OnClickListener {
	final RestrictionDialogListener owner;

	RestrictionConfirmListener(RestrictionDialogListener aAdapter) {
		owner = aAdapter;
	}

	@Override
	public final void onClick(DialogInterface aDialog, int which) {
		int limitFlags = 0;
		try {
			if (ServiceApiManager.getInstance().isConnected()) {
				// pack up all the flags into one big one
				for (int i = 0; i < 4; ++i) {
					if (owner.restrictions[i]) {
						// Bit i matches index i, the layout getRestrictions reads back; e.g. Upper
						// and Roaming give 1 | 8 = 9.
						limitFlags |= (1 << i);
					}
				}
				ServiceApiManager.getInstance().setCategoryLimit(
						owner.category.getCategory(), limitFlags);
			}
		} catch (Exception e) {
			Log.e("RestrictionConfirmListener", "Could not save category limit", e);
		}
		// Runs even when the service is disconnected or the save throws.
		owner.owner.refresh();
		owner.owner.fragment.updateWarningState();
	}
}
