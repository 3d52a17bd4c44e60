/*
 * Positive-button handler of the uninstall dialog. It logs a content-view event, records in
 * preferences that the user no longer wants the certificate, and starts the system security
 * settings screen from the settings fragment.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.vpnui.util.VpnPreferences;

final class ClearCaClickListener implements DialogInterface.OnClickListener {

        final UninstallClickListener uninstallClick;

        ClearCaClickListener(UninstallClickListener uninst) {
            uninstallClick = uninst;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
         // Launch android settings
            AppEvents.logContentView("Provisioning", "Prov_Install_Cert_Show_Clear_CA");
         
            // Stored before the settings screen is launched, so the preference is already false
            // when the user returns.
            VpnPreferences.setUserWantCert(HomeScreen.appContext, false);
            Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
            uninstallClick.fragment.settingsFragment.startActivity(intent);
        }

    }
