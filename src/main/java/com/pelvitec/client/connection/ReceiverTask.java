/*
 * Receiver loop run on its own thread: it reads through owner.settings until a read returns
 * anything other than Done.OK or throws. Then, if this thread is still the owner's receiver, it
 * clears that slot, stops receiving and disconnects.
 */
package com.pelvitec.client.connection;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.Done;

final class ReceiverTask implements Runnable {
    final ConnectionManager owner;

    private ReceiverTask(ConnectionManager owner) {
        this.owner = owner;
    }

    /**
     * The byte argument is ignored; it only selects this package-visible constructor.
     */
    ReceiverTask(ConnectionManager owner, byte unused) {
        this(owner);
    }

    @Override
    public final void run() {
        if (TaggedLogger.isInfoEnabled()) {
            ConnectionManager.log.info("Receiver STARTED " + Thread.currentThread().getId());
        }

        Done success = Done.OK;
        owner.settings.startReceiving();
        try {
            while (success.equals(Done.OK)) {
                success = owner.settings.receive();
                if (TaggedLogger.isInfoEnabled()) {
                    ConnectionManager.log.info("Receiver loop with result " + success);
                }
            }
        } catch (Exception e) {
            // A thrown exception counts as READ_FAILED, which forces the disconnect below.
            success = Done.READ_FAILED;
            if (TaggedLogger.isErrorEnabled()) {
                ConnectionManager.log.errorWithThrowable("Read failed ", e);
            }
        }

        // A receiver that has been replaced or cleared skips teardown, so it cannot undo a newer
        // receiver's state.
        if (owner.receiverThread == Thread.currentThread()) {
            // Official termination of receiver.
            owner.receiverThread = null;
            owner.settings.stopReceiving();

            // Specify the reason for disconnect
            ConnectionEvent reason = (owner.isConnected()) ? ConnectionEvent.DISCONNECT_INPUT_CLOSED : ConnectionEvent.CONNECT_FAILED;
            if (owner.isDisconnected() || success != Done.OK)
                owner.disconnect(reason);
        }

        if (TaggedLogger.isInfoEnabled()) {
            ConnectionManager.log.info("Receiver STOPPED " + Thread.currentThread().getId());
        }

    }
}
