/*
 * Serves as a dialog button handler that does nothing, so clicking only closes the dialog.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

final class EmptyDataDialogListener implements DialogInterface.OnClickListener {
    final DataManagerFragment owner;

    EmptyDataDialogListener(DataManagerFragment theFragment) {
        owner = theFragment;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
