/*
 * Handles OK in SavingsFragment's certificate dismiss dialog by recording that the user does not
 * want the certificate, then rebuilding the header.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.util.VpnPreferences;

final class WarningDismissListener implements DialogInterface.OnClickListener
{
    final SavingsFragment owner;

    WarningDismissListener(SavingsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // The preference is written before updateWarning runs, so the header check sees the new
        // value.
        VpnPreferences.setUserWantCert(HomeScreen.appContext, false);
        owner.updateWarning();
    }
}
