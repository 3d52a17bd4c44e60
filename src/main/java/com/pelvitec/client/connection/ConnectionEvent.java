package com.pelvitec.client.connection;

/**
 * 
 * Logged connection lifecycle states
 * 
 */
public enum ConnectionEvent {
    /** Connected to the relay */
    CONNECTION_ESTABLISHED(1),

    /** Relay connection lost, no network connection */
    DISCONNECT_NO_CONNECTION(2),

    /** Relay connection closed due to inactivity */
    DISCONNECT_INACTIVITY(3),

    /** Relay connection closed because sending keep alive failed */
    DISCONNECT_KEEPALIVE_FAILED(4),

    /** Relay connection closed, input stream closed */
    DISCONNECT_INPUT_CLOSED(5),

    /** Relay connection closed, task execution failed */
    DISCONNECT_TASK_EXECUTION_FAILED(6),

    /**
     * Relay connection failed status
     */
    CONNECT_FAILED(7),

    /**
     * Relay connection failed, device is disconnected from network
     */
    CONNECT_FAILED_NO_CONNECTION(8),

    /**
     * Relay connection disconnected due to failed registration
     */
    CONNECT_FAILED_RELAY_REGISTRATION(9),

    /** Relay connection disconnect, MSISDN validation failed */
    CONNECT_FAILED_MSISDN_VALIDATION(10),

    /** Timeout waiting for relay registration */
    CONNECT_RELAY_REGISTRATION_TO(11),

    /** Disconnected to start failover */
    DISCONNECT_START_FAILOVER(12),

    /** Disconnected because of keep alive timeout */
    DISCONNECT_KEEPALIVE_TO(13),

    /** Forced reconnect */
    RECONNECT_FORCED(14);

    /**
     * disconnect() sends this code in a handler message, and fromCode maps it back, so each code
     * must stay unique.
     */
    private final int code;

    ConnectionEvent(int code) {
        this.code = code;
    }

    /**
     * Linear scan over all values. An unknown code returns null, which callers must handle.
     */
    public static ConnectionEvent fromCode(int code) {
        for (ConnectionEvent e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }

    public final int getCode() {
        return code;
    }
}
