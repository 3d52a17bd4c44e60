/*
 * Detector that reports true when EnvironmentChecker.lastExistingPath returns non-null for the
 * fixed list of sudo locations.
 */
package com.pelvitec.util;

final class SudoBinaryChecker implements Detector {
    
    private static final String[] sudoPaths = new String[]{
        "/system/xbin/sudo", "/system/bin/sudo", "/system/sbin/sudo", "/system/sudo", 
        
        "/sbin/sudo", "/vendor/bin/sudo", "/vendor/sudo"};

    private SudoBinaryChecker() {
    }

    /**
     * The unused byte lets package code reach the private constructor.
     */
    SudoBinaryChecker(final byte unused) {
        this();
    }

    @Override
    public final boolean check() {
        return (null != EnvironmentChecker.lastExistingPath(sudoPaths));
    }
}
