/*
 * MSISDN validation timeout callback armed by onValidate. It logs at debug level and calls
 * onTimeout on the manager's validator, reaching the logger and validator through package-visible
 * fields of ConnectionManager.
 */
package com.pelvitec.client.connection;

import com.pelvitec.crypto.TaggedLogger;

/**
 * Calls onTimeout on authenticator.
 * 
 */
final class ValidationTimeoutRunnable implements Runnable {
    final ConnectionManager manager;

    ValidationTimeoutRunnable(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (TaggedLogger.isDebugEnabled()) {
            ConnectionManager.log.debug("MSISDN validation timed out");
        }
        manager.authenticator.onTimeout();
    }
}
