/*
 * Keep-alive timeout callback: runs onKeepAliveFailed, which posts a disconnect, unless
 * onKeepAliveSucceeded cancelled the alarm first.
 */
package com.pelvitec.client.connection;

/**
 * Calls onKeepAliveFailed.
 * 
 */
final class KeepAliveTimeoutRunnable implements Runnable {
    final ConnectionManager manager;

    KeepAliveTimeoutRunnable(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.onKeepAliveFailed();
    }
}
