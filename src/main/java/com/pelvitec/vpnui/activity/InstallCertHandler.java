/*
 * Handler bound to the given looper that routes messages to InstallCertificate. What 1 opens the
 * home screen, what 2 posts an InstallDialogRunnable to the UI thread, and any other code is
 * ignored.
 */
package com.pelvitec.vpnui.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class InstallCertHandler extends Handler {

    final InstallCertificate certificate;

    InstallCertHandler(InstallCertificate activity, Looper looper) {
        super(looper);
        this.certificate = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: certificate.openHomeScreen();
            break;
            // Case 2 has no break and falls into default, which only breaks, so nothing further
            // runs.
            case 2: certificate.runOnUiThread(new InstallDialogRunnable(certificate));
            default:
                break;
        }
    }
}
