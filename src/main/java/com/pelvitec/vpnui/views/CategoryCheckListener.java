/*
 * Tracks the ticked state of a multi-choice dialog in a shared boolean array, which
 * ApplyCategoriesListener later reads.
 */
package com.pelvitec.vpnui.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class CategoryCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    final DataManagerFragment owner;
    final boolean[] checked;

    CategoryCheckListener(DataManagerFragment theFragment, boolean[] checkedArray) {
        owner = theFragment;
        checked = checkedArray;
    }

    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            // Items 0 and 1 exclude each other. Ticking one clears the other both in the array and
            // in the dialog's list view. Items 2 and up are independent.
            if (which == 0) {
                checked[1] = false;
                ((AlertDialog) dialog).getListView().setItemChecked(1, false);
            } else if (which == 1) {
                checked[0] = false;
                ((AlertDialog) dialog).getListView().setItemChecked(0, false);
            }
            checked[which] = true;
        } else {
            checked[which] = false;
        }

    }
}
