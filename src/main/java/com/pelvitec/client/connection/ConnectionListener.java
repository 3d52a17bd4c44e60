package com.pelvitec.client.connection;

/**
 * The connection state listener interface.
 * 
 */
public interface ConnectionListener {
    /**
     * Connected to relay
     */
    void onConnected();

    /**
     * Disconnected from relay
     */
    void onDisconnected();

    /**
     * Failed to connect relay
     */
    void onConnectFailed();

    /**
     * Relay authentication in progress
     */
    void onAuthPending();

}
