/*
 * Button handler for SavingsFragment's battery savings dialog that does nothing; the AlertDialog
 * dismisses itself when the button is pressed.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener
{
    final SavingsFragment owner;

    NoOpDialogListener(SavingsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
    }
}
