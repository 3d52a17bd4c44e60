/*
 * Dialog button handler that logs the certificate content view and opens the system security
 * settings from InstallCertificate. It starts the screen for a result with request code 3, so the
 * result comes back to that activity under that code.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class InstallCertClickListener implements DialogInterface.OnClickListener {
    
    final InstallCertificate certificate;
    
    InstallCertClickListener(InstallCertificate cert) {
        certificate = cert;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Launch android settings
        AppEvents.logContentView("Provisioning", "Prov_Install_Cert_Show_Clear_CA");
        Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
        certificate.startActivityForResult(intent, 3);
    }

}
