/*
 * Runs connection work for ConnectionManager from messages delivered through MessageDispatcher:
 * doHandle switches on message.what and calls the matching owner method, while describeWhat maps
 * the same codes to short log labels. Message arguments carry call details, with arg1 used as a
 * connect flag or as a ConnectionEvent code. Both switches throw IllegalArgumentException on an
 * unknown code, so a new code must be added to both.
 */
package com.pelvitec.client.connection;

import android.os.Looper;
import android.os.Message;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.MessageDispatcher;

/**
 * Internal message handler for connection events and transitions.
 */
final class ConnectionHandler extends MessageDispatcher {
    /**
     * Target of every call made in doHandle; the handler keeps no other state.
     */
    final ConnectionManager owner;

    public ConnectionHandler(ConnectionManager holder, Looper looper, TaggedLogger log) {
        super(looper, log);
        this.owner = holder;
    }

    @Override
    protected final String describeWhat(int what) {
        final String desc;
        // Codes 6, 8 and 9 appear as literals here and in doHandle, so the two switches must stay
        // in step.
        switch (what) {
        case ConnectionManager.HANDLE_CONNECT:
            desc = "connect";
            break;      
        case ConnectionManager.HANDLE_RECONNECT:
            desc = "reconnect";
            break;                    
        case ConnectionManager.HANDLE_DISCONNECT:
            desc = "disconnect";
            break;        
        case ConnectionManager.HANDLE_VALIDATION:
            desc = "validate";
            break;
        case ConnectionManager.CHECK_REGISTER_ACK:
            desc = "registration timeout";
            break;
        case ConnectionManager.SEND_KEEP_ALIVE:
            desc = "keepalive";
            break;
        case 6:
            desc = "validation succeded";
            break;
        case ConnectionManager.CHECK_TRANSPORT_TIMEOUT:
            desc = "transport timeout check";
            break;
        case 8:
            desc = "start msisdn failover";
            break;
        case 9:
            desc = "start oc engine";
            break;
        default:
            throw new IllegalArgumentException("Unknown what: " + what);
        }
        return desc;
    }

    @Override
    protected final void doHandle(final Message message) {
        boolean result;
        switch (message.what) {
        case ConnectionManager.HANDLE_CONNECT:
            // Any nonzero arg1 becomes true, for example arg1 = 1 gives connect(true); a reconnect
            // always passes false.
            result = owner.connect((message.arg1 != 0));
            if (!result && TaggedLogger.isDebugEnabled()) {
                ConnectionManager.log.debug("Connect failed");
            }
            break;
        case ConnectionManager.HANDLE_RECONNECT:
            result = owner.connect(false);
            if (!result && TaggedLogger.isDebugEnabled()) {
                ConnectionManager.log.debug("Reconnect failed");
            }
            break;

        case ConnectionManager.HANDLE_DISCONNECT:
            // arg1 holds the ConnectionEvent code, which fromCode turns back into the event.
            owner.onDisconnect(ConnectionEvent.fromCode(message.arg1));                
            break;

        case ConnectionManager.HANDLE_VALIDATION:
            owner.onValidate();
            break;

        case ConnectionManager.CHECK_REGISTER_ACK:
            // We are waiting for registration acknowledgement from Relay server
            // but it wasn't received so reconnect.
            if (!owner.isConnectedOrValidating()) {
                if (TaggedLogger.isDebugEnabled()) {
                    ConnectionManager.log.debug("Relay registration timed out");
                }
                owner.onDisconnect(ConnectionEvent.CONNECT_RELAY_REGISTRATION_TO);
                // The disconnect is reported first, then a new connect is scheduled.
                owner.scheduleReconnect();
            }
            break;

        case ConnectionManager.SEND_KEEP_ALIVE:
            owner.runKeepAlive();
            break;

        case 6:
            owner.onValidationSucceeded();
            break;

        case ConnectionManager.CHECK_TRANSPORT_TIMEOUT:
            // A timer that fires after the connection dropped is ignored.
            if (!owner.isConnected()) {
                break;
            }
            if (TaggedLogger.isDebugEnabled()) {
                ConnectionManager.log.debug("Processing transport timeouts");
            }
            // Inactivity is checked before the transport timer is restarted; both can run in one
            // message.
            if (owner.settings.isInactivityTimedOut()) {
                owner.checkInactivity();
            }
            if (owner.settings.isTransportTimedOut()) {
                owner.restartTransportTimeout();
            }
            break;

        case 8:
            owner.enableMsisdnFailover();
            break;

        case 9:
            owner.disableMsisdnFailover();
            break;

        default:
            throw new IllegalArgumentException("[doHandle] Unknown message what: "
                    + message.what);
        }
    }
}
