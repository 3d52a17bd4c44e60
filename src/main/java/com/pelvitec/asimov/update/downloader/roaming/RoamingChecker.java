/*
 * Answers whether the device is currently roaming, as a yes or no.
 */
package com.pelvitec.asimov.update.downloader.roaming;

public interface RoamingChecker {

    boolean isRoaming();
}
