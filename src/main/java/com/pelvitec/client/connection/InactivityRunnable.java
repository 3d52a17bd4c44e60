/*
 * Alarm callback that runs ConnectionManager.checkInactivity, which either flags an inactivity
 * disconnect or schedules the next check.
 */
package com.pelvitec.client.connection;

/**
 * Runs inactivity check.
 * 
 */
final class InactivityRunnable implements Runnable {
    final ConnectionManager manager;

    InactivityRunnable(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.checkInactivity();
    }
}
