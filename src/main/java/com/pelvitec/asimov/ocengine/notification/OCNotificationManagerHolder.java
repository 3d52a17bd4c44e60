/*
 * Holds the lazily built OCNotificationManager singleton.
 */
package com.pelvitec.asimov.ocengine.notification;

/*****
 * *Singleton instance for OCNotificationManager
 */
final class OCNotificationManagerHolder {
    static final OCNotificationManager instance = new OCNotificationManager((byte) 0);
}
