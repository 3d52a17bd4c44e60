package com.pelvitec.vpnui.activity;

/**
 * Shows the certificate install dialog on the UI thread; the install handler runs on its own
 * thread.
 */
final class InstallDialogRunnable implements Runnable {

    final InstallCertificate certificate;

    InstallDialogRunnable(InstallCertificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public void run() {
        if (!certificate.isFinishing()) {
            InstallCertificate.showInstallDialog(certificate);
        }
    }
}
