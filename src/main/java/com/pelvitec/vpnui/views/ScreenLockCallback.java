package com.pelvitec.vpnui.views;

/**
 * Answer of the screen-lock notice shown before the certificate install.
 */
public interface ScreenLockCallback {
    /** The user goes on with the install (and keeps a screen lock). */
    void onConfirm();

    /** The user backed out. */
    void onCancel();
}
