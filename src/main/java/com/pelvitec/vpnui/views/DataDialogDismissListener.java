/*
 * When the dialog button is clicked, turns off the stored wish to install a certificate and makes
 * the data manager fragment recompute its warning banner.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.util.VpnPreferences;

final class DataDialogDismissListener implements DialogInterface.OnClickListener {
    private final DataManagerFragment owner;

    DataDialogDismissListener(DataManagerFragment frag) {
        owner = frag;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        VpnPreferences.setUserWantCert(HomeScreen.appContext, false);
        owner.updateWarningState();
    }
}
