package com.pelvitec.util;

import java.io.File;

/**
 * True when an su binary or the Superuser app is found at one of the usual locations.
 */
final class DetectorTwo implements Detector {

    private static final String[] suPaths = new String[]{
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"};

    DetectorTwo() {
    }

    @Override
    public final boolean check() {
        for (String path : suPaths) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Exception e) {
                EnvironmentChecker.logger.traceWithException("Unknown exception probably IO: ", e);
            }
        }
        return false;
    }
}
