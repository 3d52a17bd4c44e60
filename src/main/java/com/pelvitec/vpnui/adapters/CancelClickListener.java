/*
 * Dismisses the confirmation dialog built by DomainClickListener when the user picks No, leaving
 * the current screen open.
 */
package com.pelvitec.vpnui.adapters;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final DomainClickListener domainClickListener;

    CancelClickListener(DomainClickListener domainClickListener) {
        this.domainClickListener = domainClickListener;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
