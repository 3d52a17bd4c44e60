/*
 * Strategy for installing a downloaded APK, given by its Uri.
 */
package com.pelvitec.asimov.update.installer.strategy;

import android.net.Uri;

public interface Installer {

    void install(Uri uri);
}
