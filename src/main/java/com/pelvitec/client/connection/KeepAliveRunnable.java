/*
 * Keep-alive alarm callback: requestConnectedEvent posts SEND_KEEP_ALIVE to the manager's handler
 * thread instead of sending inline.
 */
package com.pelvitec.client.connection;

/**
 * Sends keep alive.
 * 
 */
final class KeepAliveRunnable implements Runnable {
    final ConnectionManager manager;

    KeepAliveRunnable(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.requestConnectedEvent();
    }
}
