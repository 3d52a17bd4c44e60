package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.asimov.cert.CertificateUtils;
import com.pelvitec.asimov.control.CaManager;
import com.pelvitec.crypto.TaggedLogger;

/**
 * Watches the system trust store while the certificate screen is open. Once our CA shows up as
 * installed and valid, it runs the same success path as an OK from the CA installer.
 */
final class CertificateStatusReceiver extends BroadcastReceiver {

    private static final TaggedLogger LOG = TaggedLogger.getInstance(CertificateStatusReceiver.class);

    final InstallCertificate certificate;

    CertificateStatusReceiver(InstallCertificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("Certificate status changed: " + intent.getAction());
        if (certificate.isFinishing()) {
            return;
        }
        CertificateUtils.refreshIssuers();
        if (CaManager.getInstance().isVpnUiAvailable() && !CaManager.getInstance().isCaCertInvalid()) {
            certificate.onActivityResult(1, Activity.RESULT_OK, null);
        }
    }
}
