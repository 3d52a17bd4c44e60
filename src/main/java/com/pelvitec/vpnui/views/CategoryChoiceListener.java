/*
 * Keeps the restrictions dialog's first two options mutually exclusive and records each tap in the
 * flags array that ApplyRestrictionsListener later encodes.
 */
package com.pelvitec.vpnui.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class CategoryChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final DataTypeFragment frag;
	final boolean[] checked;
	
	CategoryChoiceListener(DataTypeFragment fragment, boolean[] flags) {
		frag = fragment;
		checked = flags;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Checking option 0 unchecks option 1 in both the array and the list view, and the
		// reverse; options 2 and 3 toggle on their own.
		if (isChecked) {
			if (which == 0) {
    			checked[1] = false;
    			((AlertDialog)dialog).getListView().setItemChecked(1, false);
    		} else if (which == 1) {
    			checked[0] = false;
    			((AlertDialog)dialog).getListView().setItemChecked(0, false);
    		}
    		checked[which] = true;
    	} else {
    		checked[which] = isChecked;
    	}
	}
}
