/*
 * Reconnect alarm callback armed by scheduleReconnect; it posts HANDLE_RECONNECT through
 * requestReconnect instead of connecting on the alarm's thread.
 */
package com.pelvitec.client.connection;

/**
 * Requests reconnect.
 * 
 */
final class ReconnectRunnable implements Runnable {
    final ConnectionManager manager;

    ReconnectRunnable(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.requestReconnect();
    }
}
