/*
 * When the confirm dialog is accepted, turns off the stored wish to install a certificate and
 * makes the tracker stats fragment recompute its banner, which hides the certificate prompt.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.util.VpnPreferences;

final class TrackerWarningDismissListener implements DialogInterface.OnClickListener {
    private final TrackerStatsFragment owner;

    TrackerWarningDismissListener(TrackerStatsFragment frag) {
        owner = frag;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        VpnPreferences.setUserWantCert(HomeScreen.appContext, false);
        owner.updateWarning();
    }
}
