/*
 * Wraps the monitor's location reporting in a Runnable, so the repeating location alarm can
 * trigger it.
 */
package com.pelvitec.util;

final class LocationUpdateTask implements Runnable {
	
    final TelephonyStateMonitor telephonyMonitor;
    
    LocationUpdateTask(final TelephonyStateMonitor telephonyMonitor) {
        this.telephonyMonitor = telephonyMonitor;
    }
    
    @Override
    public final void run() {
        // Sends no report when no location is available, because reportLocation skips a null fix.
        telephonyMonitor.reportLocation();
    }
}
