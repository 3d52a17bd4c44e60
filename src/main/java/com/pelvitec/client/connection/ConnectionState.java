package com.pelvitec.client.connection;

/**
 * Possible connection states.
 */
public enum ConnectionState {
    /**
     * The connection was either never opened or now is closed.
     */
    NOT_CONNECTED,

    /**
     * The transport connection is opened but we are waiting for
     * authentication to complete.
     */
    CONNECTED_AUTH_PENDING,

    /**
     * We are waiting for MSISDN validation to complete.
     */
    MSISDN_VALIDATION,

    /**
     * The transport connection was opened and the client was validated.
     */
    CONNECTED
}
