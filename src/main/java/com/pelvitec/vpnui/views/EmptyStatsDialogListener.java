/*
 * Serves as the tracker-stats dialog's OK handler; it does nothing, so clicking only closes the
 * dialog.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

final class EmptyStatsDialogListener implements DialogInterface.OnClickListener {
    final TrackerStatsFragment owner;

    EmptyStatsDialogListener(TrackerStatsFragment theFragment) {
        owner = theFragment;
    }

    public final void onClick(DialogInterface dialogInterface, int whatever) {
    }
}
