/*
 * Picks the install strategy by permission. With INSTALL_PACKAGES granted it installs directly
 * through the pm command; otherwise it posts a notification the user taps to start the install.
 */
package com.pelvitec.asimov.update.installer.strategy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class InstallerFactory {

    public static Installer create(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int pmPermission = packageManager.checkPermission(Manifest.permission.INSTALL_PACKAGES,
                context.getPackageName());
        Installer perm;
        if (pmPermission == PackageManager.PERMISSION_GRANTED) {
            perm = new PmInstaller();
        } else {
            perm = new NotificationInstaller(context);
        }
        return perm;
    }
}
