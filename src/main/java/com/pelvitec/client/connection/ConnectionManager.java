/*
 * Keeps one relay connection alive from a dedicated handler thread. The public request methods
 * post message ids to a handler built on that thread's looper. The connect, teardown and
 * validation routines move a state field guarded by stateLock through NOT_CONNECTED,
 * CONNECTED_AUTH_PENDING, MSISDN_VALIDATION and CONNECTED. A connect opens the socket, hands its
 * streams to the multiplex transport, starts a receiver thread and arms a 30 s register-ack check.
 * onRegistered then either starts MSISDN validation or completes the connection. Once connected,
 * alarms drive keep-alives, keep-alive timeouts and inactivity checks, while a retry backoff
 * spaces reconnects and, once exhausted off wifi, hands over to engine failover.
 */
package com.pelvitec.client.connection;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.FakeService;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.core.alarm.Alarm;
import com.pelvitec.client.core.alarm.AlarmBuilder;
import com.pelvitec.client.core.alarm.AlarmType;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.client.transport.SettingsFileStore;
import com.pelvitec.client.validation.MsisdnValidator;
import com.pelvitec.client.validation.ValidationCallback;
import com.pelvitec.client.validation.ValidationHandler;
import com.pelvitec.client.validation.ValidationSettings;
import com.pelvitec.crypto.CryptoUtil;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.MultiplexTransport;
import com.pelvitec.io.TransportConnection;
import com.pelvitec.oc.R;
import com.pelvitec.telemetry.AppCategory;
import com.pelvitec.telemetry.LifecycleEvent;
import com.pelvitec.telemetry.OperationType;
import com.pelvitec.telemetry.ProtocolType;
import com.pelvitec.telemetry.RadioAwareState;
import com.pelvitec.telemetry.ReportCategory;
import com.pelvitec.util.Done;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.MessageDispatcher;
import com.pelvitec.util.SystemUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central controller for transport level connections
 * <p>
 * Owns the underlying network socket
 * 
 */
public class ConnectionManager implements ValidationCallback {
    /**
     * Package-visible because ValidationTimeoutRunnable logs through it.
     */
    static final TaggedLogger log = TaggedLogger.getInstance(ConnectionManager.class);

    /** Message ids of the connection handler */
    static final int HANDLE_CONNECT = 0;
    /**
     * Ids handled by the ConnectionHandler built in the constructor. connect() also removes
     * HANDLE_CONNECT.
     */
    static final int HANDLE_RECONNECT = 1;
    /**
     * disconnect posts this id with ConnectionEvent.getCode() of the reason as the message
     * argument.
     */
    static final int HANDLE_DISCONNECT = 2;
    static final int HANDLE_VALIDATION = 3;
    /**
     * Posted 30 s after each connect; onRegistered removes it, so it stays pending only while no
     * register acknowledge has arrived.
     */
    static final int CHECK_REGISTER_ACK = 4;
    /**
     * Posted by requestConnectedEvent, both from onConnected (after it removes any earlier copy)
     * and whenever the keep-alive alarm fires.
     */
    static final int SEND_KEEP_ALIVE = 5;
    static final int HANDLE_MSISDN_VALIDATION = 6;
    /**
     * At most one copy is pending: restartTransportTimeout arms it for 45 s only when none is
     * queued, and onDisconnect removes it.
     */
    static final int CHECK_TRANSPORT_TIMEOUT = 7;
    /**
     * Posted by onEngineStarted.
     */
    static final int HANDLE_STOP = 9;

    /**
     * MSISDN validator built over the transport connection; it gets this manager as its
     * ValidationCallback, so onValidated and onInvalidated come back here.
     */
    final ValidationHandler authenticator;

    /**
     * Multiplex transport that receives the socket streams on connect and supplies the activity
     * and receive timestamps, send status, network type and timeout setting.
     */
    final MultiplexTransport settings;

    /** Timestamp when switched to wifi */
    private long wifiStartTime = 0;

    /**
     * Opened by connect whenever isUnusable reports true, and closed by onDisconnect and by a
     * failed open.
     */
    private final SocketConnection socket;

    /**
     * Used only to ask whether any active network exists before connecting.
     */
    private final ConnectivityManager cm;

    /**
     * Set by setNetworkType; the value 2 means wifi and keeps scheduleReconnect from starting
     * failover.
     */
    private int networkType = 0;

    /**
     * Read and written only under stateLock.
     */
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;

    /**
     * A lock separate from the instance monitor held by onDisconnect, so state queries do not wait
     * through its socket close and one-second join.
     */
    private final Object stateLock = new Object();

    /**
     * Bound to the looper of the "ConnectionManager" thread started in the constructor; every
     * message id above is handled there.
     */
    private final MessageDispatcher handler;

    /**
     * Set when connect starts a receiver thread and cleared by onDisconnect; connect starts a new
     * thread only while this is null.
     */
    volatile Thread receiverThread;
    /**
     * Runnable for the next receiver thread; onDisconnect swaps in a fresh ReceiverTask, so a
     * later connect does not hand the old one to a new thread.
     */
    private volatile ReceiverTask receiver = new ReceiverTask(this, (byte) 0);

    /**
     * Reconnect backoff, reset or reconfigured by resetReconnectInterval and shortened by
     * setNetworkType after time spent on wifi.
     */
    private final RetryBackoff retryPolicy;

    /** Alarm for relay reconnect */
    private volatile Alarm reconnectAlarm;
    /**
     * Run by reconnectAlarm; posts HANDLE_RECONNECT.
     */
    private final Runnable reconnectRunnable = new ReconnectRunnable(this);

    /**
     * Armed by onValidate when the validation wait time is positive, and cancelled by
     * onValidationSucceeded and onInvalidated.
     */
    volatile Alarm validationTimeoutAlarm;
    /**
     * Calls the validator's onTimeout when validationTimeoutAlarm fires.
     */
    final Runnable validationTimeoutRunnable = new ValidationTimeoutRunnable(this);

    /** Alarm for check of relay connection inactivity */
    private volatile Alarm inactivityAlarm;
    /**
     * Run by inactivityAlarm; calls checkInactivity again.
     */
    private final Runnable inactivityRunnable = new InactivityRunnable(this);

    /** Alarm for keep alive */
    private volatile Alarm keepAliveAlarm;
    /** Runnable for sending of keep alive */
    private final Runnable keepAliveRunnable = new KeepAliveRunnable(this);

    /** Alarm for keep alive response timeout */
    private volatile Alarm keepAliveTimeoutAlarm;
    /** Runnable for keep alive timeout */
    private final Runnable keepAliveTimeoutRunnable = new KeepAliveTimeoutRunnable(this);

    /** MSISDN failover on/off */
    private volatile boolean msisdnFailover;

    /** Connect failover on/off */
    volatile boolean connectFailover;

    /** disconnected due to inactivity flag */
    private volatile boolean inactivityDisconnect;

    /**
     * Decides the next keep-alive delay from the transport timestamps and supplies the keep-alive
     * and inactivity timeouts.
     */
    private final KeepalivePolicy inactivityDetector;

    /**
     * Fixed at construction; when false, onConnected never starts checkInactivity, so no
     * inactivity alarm is ever scheduled.
     */
    private final boolean inactivityEnabled;

    /**
     * Holds 0 when inactivity checking is disabled.
     */
    private final long inactivityTimeout;

    /** Listeners for connection state events */
    private final List<ConnectionListener> listeners;

    /**
     * The keep-alive policy is created first because the enabled flag and the inactivity timeout
     * are both read from it; each instance also starts its own handler thread.
     */
    public ConnectionManager(final SocketConnection sock, final MultiplexTransport settings) {
        this.settings = settings;
        this.socket = sock;

        // value and instance are not used
        Object defaults = DefaultKeepalivePolicy.DEFAULTS;
        new KeepaliveConfig();
        inactivityDetector = new DefaultKeepalivePolicy();
        inactivityEnabled = inactivityDetector.isEnabled();
        if (inactivityEnabled) {
            inactivityTimeout = inactivityDetector.getInactivityTimeout();
        } else {
            inactivityTimeout = 0L;
        }

        TransportConnection connection = this.settings.getConnection();
        authenticator = new MsisdnValidator(this, connection);
        // Reads the connectivity service through AppContext.appContext, so the application context
        // must already be set.
        cm = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Starts a named handler thread; its looper processes every message posted by the request
        // methods.
        Looper looper = SystemUtils.startHandlerThread("ConnectionManager").getLooper();

        handler = new ConnectionHandler(this, looper, log);
        retryPolicy = new RetryBackoff();
        // A copy-on-write list lets listeners be added from any thread while notifications iterate
        // over a snapshot without locking.
        listeners = new CopyOnWriteArrayList<ConnectionListener>();
    }

    /**
     * Cancels only when inactivity checking is enabled and the current alarm is still scheduled.
     */
    private void cancelInactivityAlarm() {
        if (inactivityEnabled
                && Z7AlarmManagerImpl.getInstance().isScheduled(inactivityAlarm)) {
            Z7AlarmManagerImpl.getInstance().cancelAlarm(inactivityAlarm);
        }
    }

    /**
     * Called after a keep-alive echo: it asks the policy for the next delay and schedules from
     * that, instead of sending at once.
     */
    final void runKeepAlive() {
        long nextCheck = scheduleKeepAlive(false);
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("keepalive nextCheck = " + nextCheck);
        }
    }

    /**
     * Tells the policy the keep-alive failed, then posts HANDLE_DISCONNECT; the teardown itself
     * runs later on the handler thread.
     */
    final void onKeepAliveFailed() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("Sending keep alive failed, disconnecting..");
        }
        inactivityDetector.onKeepaliveResult(false);
        disconnect(ConnectionEvent.DISCONNECT_KEEPALIVE_FAILED);
    }

    /**
     * Cancels any pending reconnect alarm first, so a stale retry cannot fire after the interval
     * is reset.
     */
    private void resetReconnectInterval() {
        boolean reconnectScheduled = Z7AlarmManagerImpl.getInstance().isScheduled(reconnectAlarm);
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("[resetReconnectInterval] isScheduled: " + reconnectScheduled);
        }
        if (reconnectScheduled) {
            Z7AlarmManagerImpl.getInstance().cancelAlarm(reconnectAlarm);
        }

        // With MSISDN failover on, the backoff is only reset; otherwise it is reconfigured from
        // the engine's relay timeout pair, with element 0 passed first and element 1 second.
        if (msisdnFailover) {
            retryPolicy.reset();
        } else {
            int[] settings = OCEngine.getRelayTimeoutSettings();
            retryPolicy.configure(settings[0], settings[1]);
        }
    }

    final void cancelValidationTimeout() {
        if (Z7AlarmManagerImpl.getInstance().isScheduled(validationTimeoutAlarm)) {
            Z7AlarmManagerImpl.getInstance().cancelAlarm(validationTimeoutAlarm);
        }
    }

    /**
     * Schedules the MSISDN validation timeout and sends the validation message
     */
    final void onValidate() {
        // A wait time of 0 or less sends the request without arming a timeout alarm. For example,
        // 60000 schedules MSISDN_TIMEOUT one minute ahead, and that alarm calls
        // authenticator.onTimeout.
        long timeout = ValidationSettings.getWaitTimeMillis();
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[onValidate] timeout: " + timeout);
        }
        if (timeout > 0) {
            validationTimeoutAlarm = new AlarmBuilder(AlarmType.MSISDN_TIMEOUT, validationTimeoutRunnable)
                    .setTriggerTime(timeout + System.currentTimeMillis()).build();
            Z7AlarmManagerImpl.getInstance().scheduleAlarm(validationTimeoutAlarm);
        }
        if (TaggedLogger.isInfoEnabled()) {
            log.info("Sending validation message");
        }
        authenticator.requestValidation();
    }

    /**
     * Synchronized on the manager so two teardowns cannot interleave. The early return is skipped
     * while an inactivity disconnect is pending, because checkInactivity sets NOT_CONNECTED
     * without closing the socket.
     */
    synchronized void onDisconnect(final ConnectionEvent reason) {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[onDisconnect] connectionStatus: " + getConnectionStatus()
                    + ", isReconnectScheduled: "
                    + Z7AlarmManagerImpl.getInstance().isScheduled(reconnectAlarm)
                    + ", inactivityDisconnect: " + inactivityDisconnect);
        }

        if (inactivityDisconnect == false && isDisconnected()) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("already disconnected");
            }
            return;
        }

        reportConnectionEvent(reason);

        // Only CONNECT_FAILED maps to ERROR_107 in the net log, and every other reason logs
        // ERROR_0; the radio state is RADIO_UP only for DISCONNECT_INACTIVITY.
        int ecode = reason != ConnectionEvent.CONNECT_FAILED ? ErrorCode.ERROR_0.getValue()
                : ErrorCode.ERROR_107.getValue();
        int raState = reason == ConnectionEvent.DISCONNECT_INACTIVITY ? RadioAwareState.RADIO_AWARE_RADIO_UP
                .ordinal() : RadioAwareState.NOT_RADIO_AWARE.ordinal();

        // While MSISDN failover is on, both the teardown net log and reportConnectionEvent's
        // service log are skipped.
        if (msisdnFailover == false) {
            String relayAddr = AppContext.appContext.getResources().getString(R.string.general_relay_host);
            int port = AppContext.appContext.getResources().getInteger(R.integer.general_relay_port);
            OCEngine.reportZ7NetLog(System.currentTimeMillis(), 0, 0, 0, 0, 0, 0, relayAddr, port,
                    (byte) OperationType.OP_Z7_CONNECTION_TEARDOWN.ordinal(),
                    (byte) AppCategory.FOREGROUND.ordinal(), (byte) 0,
                    (byte) settings.getNetworkType().ordinal(), (byte) ProtocolType.PROT_7TP.ordinal(),
                    ecode, raState);
        }

        try {
            Done done = Done.OK;
            if (TaggedLogger.isInfoEnabled()) {
                log.info("Z7ClientConnectionManager.close() start ( " + done + " )");
            }

            // The thread reference is copied before the field is cleared, so it can still be
            // joined after the transport shutdown and the socket close.
            final Thread t = receiverThread;
            if (receiverThread != null) {
                receiverThread = null;
                settings.shutdown();
            }
            if (receiver != null) {
                receiver = new ReceiverTask(this, (byte) 0);
            }
            // Reverts what connect set after opening: the ready flag goes back to true and the
            // protocol tag back to unknown.
            settings.setReady(true);
            settings.setProtocol(ProtocolType.PROT_UNKNOWN);

            if (socket != null) {
                socket.close();
            }

            // wait for thread termination
            if (t != null) {
                try {
                    // Waits at most one second for the receiver to end; an interrupt is swallowed
                    // and teardown continues.
                    t.join(1000L);
                } catch (InterruptedException e) {
                }
            }

            if (TaggedLogger.isInfoEnabled()) {
                log.info("Z7ClientConnectionManager.close() end");
            }

            // Stops the keep-alive, keep-alive timeout and inactivity timers of the closed
            // connection, so none fires against the next one.
            cancelKeepAliveAlarms();
            cancelInactivityAlarm();

            if (TaggedLogger.isFineTraceEnabled()) {
                log.fineTrace("[cancelTransportTimeout]");
            }
            // A pending transport timeout check belongs to this connection, so it is removed; the
            // next connection arms its own.
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("Canceled the transport timeout check");
            }
            handler.removeMessages(CHECK_TRANSPORT_TIMEOUT);

            // Listeners run before the finally block resets the state, so a listener calling
            // isDisconnected here still sees the old state.
            for (ConnectionListener listener : listeners) {
                listener.onDisconnected();
            }

        } finally {
            // reset state
            synchronized (stateLock) {
                // Runs even if closing or a listener throws, so the manager always ends
                // NOT_CONNECTED.
                connectionState = ConnectionState.NOT_CONNECTED;
            }
        }

    }

    /**
     * Null events are ignored, and nothing is logged while MSISDN failover is on.
     */
    private void reportConnectionEvent(ConnectionEvent event) {
        if (event != null) {
            if (msisdnFailover == false) {
                OCEngine.reportZ7ServiceLog(System.currentTimeMillis(),
                        ReportCategory.CONNECTION.getCode(), LifecycleEvent.EVENT.getCode(),
                        event.toString(), null);
            }
        }

    }

    /**
     * Returns true when already connected, when a reconnect is pending and force is false, when
     * the state is anything but NOT_CONNECTED, or after the receiver is in place. It returns false
     * when offline, during connect failover, or when opening fails. For example, force=false with
     * a scheduled reconnect alarm returns true without touching the socket.
     */
    boolean connect(final boolean force) {
        boolean connected = isConnected();
        boolean isReconnectScheduled = Z7AlarmManagerImpl.getInstance().isScheduled(
                reconnectAlarm);

        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[onConnect]  connectionStatus: " + getConnectionState() + ", isConnected: "
                    + connected + ", reconnectScheduled: " + isReconnectScheduled + ", force: " + force
                    + ", mConnectFailover: " + connectFailover + ", mMsisdnFailover: "
                    + msisdnFailover);
        }
        // A live connection resets the backoff, so the next failure starts again from the first
        // interval.
        if (connected == true) {
            resetReconnectInterval();
        }

        if (connected || (force == false && isReconnectScheduled)) {
            return true;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("no network connection");
            }
        }
        // Only a null active NetworkInfo counts as offline; any non-null info proceeds.
        boolean isOnline = (info != null);

        // this is a bad networking situation, try again later
        if (isOnline == false) {
            reportConnectionEvent(ConnectionEvent.CONNECT_FAILED_NO_CONNECTION);
            if (TaggedLogger.isTraceEnabled()) {

                log.trace("Not connecting due to network connection is missing");

            }
            // Retries after a fixed 30 s through a delayed HANDLE_CONNECT, outside the backoff
            // policy.
            handler.sendEmptyMessageAfter(HANDLE_CONNECT, 30000L);
            notifyConnectFailed();
            return false;
        }

        // Set by onInvalidated and setFailoverActive, and cleared by onValidationSucceeded and
        // setFailoverActive.
        if (connectFailover) {
            if (TaggedLogger.isTraceEnabled()) {

                log.trace("Not connecting due to failover");

            }
            notifyConnectFailed();
            return false;
        }

        // Auth pending, validating or connected all count as a connection already under way, so
        // the method returns true without opening anything.
        synchronized (stateLock) {
            if (!isDisconnected()) {
                log.debug("Not connecting due to not disconnected");
                return true;
            }
        }

        // open socket if necessary
        if (inactivityDisconnect) {
            if (TaggedLogger.isFineTraceEnabled()) {
                log.fineTrace("Inactivity timeout cause socket close");
            }
            // Closes the socket left open by checkInactivity. The flag is cleared only afterwards,
            // because onDisconnect needs it to skip its already-disconnected return.
            onDisconnect(ConnectionEvent.DISCONNECT_INACTIVITY);
            inactivityDisconnect = false;
        }

        // The socket is reopened only when unusable. On success the transport gets the streams,
        // ready is cleared, the protocol becomes TCP6 or TCP4, and the state moves to
        // CONNECTED_AUTH_PENDING.
        if (socket.isUnusable()) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("(re)opening socket " + socket.isUnusable());
            }
            try {
                socket.open();
                final DataInputStream is = socket.getInput();
                final DataOutputStream os = socket.getOutput();
                settings.setStreams(os, is);
                settings.setReady(false);
                if (socket.isConnected()) {
                    settings.setProtocol(socket.isIpv6() ? ProtocolType.PROT_TCP6 : ProtocolType.PROT_TCP4);
                }
            } catch (final IOException e) {
                if (TaggedLogger.isInfoEnabled()) {
                    log.info("Connect failed due to: " + e.getMessage());
                }
                socket.close();
                // A failed open arms a backoff reconnect only if none is pending, and it drops any
                // queued HANDLE_CONNECT so the two retry paths do not both fire.
                if (!isReconnectScheduled) {
                    handler.removeMessages(HANDLE_CONNECT);
                    scheduleReconnect();
                }
                reportConnectionEvent(ConnectionEvent.CONNECT_FAILED);
                notifyConnectFailed();
                return false;
            }
            onAuthPending();
        }

        // make sure there's a thread to read the data
        handler.removeMessages(HANDLE_CONNECT);
        // Restarts the 30 s register-ack check, replacing any earlier one; onRegistered removes it
        // when the relay acknowledges.
        handler.removeMessages(CHECK_REGISTER_ACK);
        handler.sendEmptyMessageAfter(CHECK_REGISTER_ACK, 30000L);

        // A thread still recorded is left as is, since only onDisconnect clears receiverThread.
        if (receiverThread == null) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("Starting Connection Receiver");
            }
            receiverThread = new Thread(receiver, "Receiver");
            receiverThread.start();
        } else {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("Skipping thread creation?!");
            }
        }

        if (TaggedLogger.isInfoEnabled()) {
            log.info("Connect - true (" + socket.isConnected() + "," + socket.isBound() + ")");
        }

        return true;
    }

    /**
     * Check and schedule keep alive in accordance with tracker state and
     * transport acknowledgment status
     * 
     * @param force
     *            whether to send a keep-alive now or not
     * 
     * @return delay in milliseconds until we send a keep alive
     */
    final long scheduleKeepAlive(final boolean force) {
        // force skips the policy and sends now. A positive delay only arms the next KEEP_ALIVE
        // alarm, for example 25000 arms it 25 s ahead. A delay of 0 starts a keep-alive round with
        // a timeout. A negative delay schedules nothing until another call.
        long delay = force ? 0 : inactivityDetector.nextCheckDelay(
                settings.getLastActivityTime(), settings.getLastReceiveTime());

        if (delay > 0) {
            keepAliveAlarm = new AlarmBuilder(AlarmType.KEEP_ALIVE, keepAliveRunnable)
                    .setTriggerTime(System.currentTimeMillis() + delay).build();
            Z7AlarmManagerImpl.getInstance().scheduleAlarm(keepAliveAlarm);
        } else if (delay == 0) {

            // The field holds a single alarm, so any older timeout is cancelled before it is
            // overwritten.
            if (Z7AlarmManagerImpl.getInstance().isScheduled(keepAliveTimeoutAlarm)) {
                Z7AlarmManagerImpl.getInstance().cancelAlarm(keepAliveTimeoutAlarm);
            }

            // Success is read from the transport status. The timeout alarm is armed before the
            // keep-alive goes out, so that an echo arriving at once still cancels it; it fires
            // onKeepAliveFailed unless onKeepAliveSucceeded cancels it first.
            keepAliveTimeoutAlarm = new AlarmBuilder(AlarmType.KEEP_ALIVE_TIMEOUT,
                    keepAliveTimeoutRunnable).setTriggerTime(
                    System.currentTimeMillis() + inactivityDetector.getKeepaliveTimeout())
                    .build();
            Z7AlarmManagerImpl.getInstance().scheduleAlarm(keepAliveTimeoutAlarm);
            boolean sendSucceeded = Done.isSuccessful(settings.getStatus());
            if (sendSucceeded) {
                // On success the policy records activity. On failure the timeout just armed is
                // cancelled, so onKeepAliveFailed runs once and not again from the alarm.
                inactivityDetector.markActivity();
                if (TaggedLogger.isFineTraceEnabled()) {
                    log.fineTrace("Keep alive sent. Waiting for response");
                }
            } else {
                Z7AlarmManagerImpl.getInstance().cancelAlarm(keepAliveTimeoutAlarm);
                onKeepAliveFailed();
            }
        }

        return delay;
    }

    /**
     * Clears connect failover and completes the connection only if still auth-pending or
     * validating; the engine service starts with msisdn_validation true in either case.
     */
    final void onValidationSucceeded() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[onValidationSucceeded] cs: " + getConnectionStatus());
        }
        cancelValidationTimeout();
        connectFailover = false;
        if (isAuthenticating()) {
            onConnected();
        }
        startEngineService(true);
    }

    /**
     * Targets FakeService unless OCEngineService reports running, in which case it targets
     * OCEngineService; the "msisdn_validation" extra carries the outcome.
     */
    static void startEngineService(boolean msisdnValidation) {
        Intent i = new Intent(AppContext.appContext, FakeService.class);
        if (OCEngineService.isServiceRunning(OCEngineService.class)) {
            i = new Intent(AppContext.appContext, OCEngineService.class);
        }
        i.putExtra("msisdn_validation", msisdnValidation);
        AppContext.appContext.startService(i);
    }

    private void notifyConnectFailed() {
        for (ConnectionListener listener : listeners) {
            listener.onConnectFailed();
        }
    }

    /**
     * Schedules a reconnect
     * <p>
     * Requests the engine to start failover if we are not on wifi and
     * retries exhausted
     */
    final void scheduleReconnect() {
        // network type 2 is wifi
        if (retryPolicy.isExhausted() && networkType != 2) {
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("No retries left. Starting Mobile Networks failover");
            }
            // When retries are exhausted off wifi, no reconnect alarm is armed and the engine
            // takes over through failover; on wifi, retries go on past exhaustion.
            OCEngine.startMobileNetworksFailover();
        } else {
            // The delay comes from the backoff, and the alarm fires reconnectRunnable, which posts
            // HANDLE_RECONNECT.
            long duration = retryPolicy.nextInterval();
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("Scheduling reconnect in " + duration + "ms");
            }
            reconnectAlarm = new AlarmBuilder(AlarmType.RELAY_RECONNECT, reconnectRunnable)
                    .setTriggerTime(duration + System.currentTimeMillis()).build();
            Z7AlarmManagerImpl.getInstance().scheduleAlarm(reconnectAlarm);
        }
    }

    /**
     * True only for CONNECTED_AUTH_PENDING or MSISDN_VALIDATION; CONNECTED returns false.
     */
    final boolean isAuthenticating() {
        boolean isConnectedOrMsisdnValidation = false;
        synchronized (stateLock) {
            if (ConnectionState.CONNECTED_AUTH_PENDING.equals(connectionState)
                    || ConnectionState.MSISDN_VALIDATION.equals(connectionState)) {
                isConnectedOrMsisdnValidation = true;
            }
        }
        return isConnectedOrMsisdnValidation;
    }

    /**
     * Gives the engine the client address both as a long and as CryptoUtil's encoding of its
     * value.
     */
    private static void sendZ7TpId() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("Send 7TP Id");
        }
        OCEngine.setZ7TpId(SettingsFileStore.addressToLong(ClientEngine.getInstance()
                .getConnectionParams().getAddress()),
                CryptoUtil.encodeLong(ClientEngine.getInstance().getConnectionParams().getAddress().getValue()));
    }

    /**
     * Sets CONNECTED before clearing stale keep-alive alarms and queued SEND_KEEP_ALIVE, then
     * posts one fresh keep-alive and restarts the inactivity and transport checks. Listeners are
     * notified last, so isConnected is already true in their callbacks.
     */
    final void onConnected() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("Connected to relay");
        }

        resetReconnectInterval();

        synchronized (stateLock) {
            connectionState = ConnectionState.CONNECTED;
        }

        cancelKeepAliveAlarms();
        handler.removeMessages(SEND_KEEP_ALIVE);

        requestConnectedEvent();

        if (inactivityEnabled) {
            cancelInactivityAlarm();
            checkInactivity();
        }

        restartTransportTimeout();

        for (ConnectionListener listener : listeners) {
            listener.onConnected();
        }

        reportConnectionEvent(ConnectionEvent.CONNECTION_ESTABLISHED);
    }

    /**
     * Runs only after connect opens a new socket; it cancels timers left from any earlier
     * connection before listeners hear of the pending auth.
     */
    private void onAuthPending() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("Relay auth pending");
        }
        synchronized (stateLock) {
            connectionState = ConnectionState.CONNECTED_AUTH_PENDING;
        }
        cancelKeepAliveAlarms();
        cancelInactivityAlarm();
        for (ConnectionListener listener : listeners) {
            listener.onAuthPending();
        }
    }

    private void cancelKeepAliveAlarms() {
        if (Z7AlarmManagerImpl.getInstance().isScheduled(keepAliveAlarm)) {
            Z7AlarmManagerImpl.getInstance().cancelAlarm(keepAliveAlarm);
        }
        if (Z7AlarmManagerImpl.getInstance().isScheduled(keepAliveTimeoutAlarm)) {
            Z7AlarmManagerImpl.getInstance().cancelAlarm(keepAliveTimeoutAlarm);
        }
    }

    /**
     * nextCheck = now - lastActivity - timeout. With a 600000 ms timeout, activity 400000 ms ago
     * gives -200000, so the next check is in 200 s. Activity 700000 ms ago gives 100000, so the
     * state becomes NOT_CONNECTED with inactivityDisconnect set. The socket stays open until
     * onDisconnect runs.
     */
    final void checkInactivity() {
        long curTime = System.currentTimeMillis();

        long lastActivityTime = this.settings.getLastActivityTime();
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("curTime = " + curTime + " lastActivityTime = " + lastActivityTime
                    + " inactivity timeout = " + inactivityTimeout);

        }
        final long nextCheck = curTime - lastActivityTime - inactivityTimeout;
        if (nextCheck > 0) {
            if (TaggedLogger.isFineTraceEnabled()) {
                log.fineTrace("inactivity timeout requested socket close");
            }

            synchronized (stateLock) {
                if (!this.isDisconnected()) {
                    inactivityDisconnect = true;
                    connectionState = ConnectionState.NOT_CONNECTED;
                } else {
                    if (TaggedLogger.isWarnEnabled()) {
                        log.warn("Inactivity timeout occured when socket was already closed");
                    }
                }
            }

        } else {
            // A nextCheck of exactly 0 lands here and arms an alarm for the current time.
            long delay = -1 * nextCheck;
            if (TaggedLogger.isFineTraceEnabled()) {
                log.fineTrace("inactivity next check in: " + delay + "ms");
            }

            inactivityAlarm = new AlarmBuilder(AlarmType.INACTIVITY_TIMEOUT, inactivityRunnable)
                    .setTriggerTime(delay + System.currentTimeMillis()).build();
            Z7AlarmManagerImpl.getInstance().scheduleAlarm(inactivityAlarm);
        }
    }

    /**
     * Clears the backoff before posting a non-forced connect.
     */
    public final void resetAndConnect() {
        resetReconnectInterval();
        requestConnect(false);
    }

    /**
     * Set the current network type.
     * 
     * @param type
     *            network type, 2 for wifi
     */
    public final void setNetworkType(final int type) {
        // Entering wifi records the start time. Leaving it shrinks the retry budget by the time
        // spent there, for example 90000 ms on wifi gives shrinkBudget(90000). A change between
        // two non-wifi types only updates networkType.
        this.networkType = type;
        if (type == 2) {
            wifiStartTime = System.currentTimeMillis();
        } else if (wifiStartTime != 0) {
            long duration = System.currentTimeMillis() - wifiStartTime;
            wifiStartTime = 0;
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("Mobile connection occured. Time on wifi=" + duration + "ms");
            }
            retryPolicy.shrinkBudget(duration);
        }
    }

    /**
     * Adds a listener for connection state changes
     */
    public final void addListener(ConnectionListener l) {
        listeners.add(l);
    }

    public final void disconnect(ConnectionEvent reason) {
        // Only the event's code travels with the message; reason must be non-null because getCode
        // is called on it.
        handler.obtainMessageWithArg(HANDLE_DISCONNECT, reason.getCode()).sendToTarget();
    }

    public final void authenticate(String token) {
        // Hands the token straight to the validator, which reports back through onValidated or
        // onInvalidated.
        authenticator.onValidationResult(token);
    }

    /**
     * Request opening of the transport connection
     * 
     * @param force
     *            forces reconnect when failover is scheduled
     */
    public final void requestConnect(boolean force) {
        // force travels as 1 or 0 in the message argument.
        handler.obtainMessageWithArg(HANDLE_CONNECT, force ? 1 : 0).sendToTarget();
    }

    /**
     * Forces reconnect
     */
    public final void requestReconnect() {
        handler.sendEmptyMessage(HANDLE_RECONNECT);
    }

    /**
     * Sets the Z7 token unless MSISDN failover is on
     */
    public final void setToken(String token) {
        if (!msisdnFailover) {
            OCEngine.setZ7Token(token);
        }
    }

    public final void setFailoverActive(boolean failover) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[setConnectFailover] mConnectFailover: " + connectFailover
                    + ", failover: " + failover);
        }
        // Only sets the flag; connect reads it and refuses to connect while it is true.
        connectFailover = failover;
    }

    public final void requestConnectedEvent() {
        // Posts SEND_KEEP_ALIVE; called by onConnected and by the keep-alive alarm.
        handler.sendEmptyMessage(SEND_KEEP_ALIVE);
    }

    @Override
    public final void onValidated() {
        // Success is handed to the handler thread instead of being handled on the validator's
        // thread.
        handler.sendEmptyMessage(HANDLE_MSISDN_VALIDATION);
    }

    @Override
    public final void onInvalidated() {
        // Runs on the caller's thread, unlike onValidated. Setting connect failover makes later
        // connects return false until it is cleared, and the engine service then starts with
        // msisdn_validation false.
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[onValidationFailed] cs: " + getConnectionStatus());
        }

        cancelValidationTimeout();
        connectFailover = true;
        onDisconnect(ConnectionEvent.CONNECT_FAILED_MSISDN_VALIDATION);
        startEngineService(false);
    }

    public final boolean isConnected() {
        boolean isConnected = false;
        synchronized (stateLock) {
            if (ConnectionState.CONNECTED.equals(connectionState)) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    public final boolean isConnectedOrValidating() {
        boolean isConnectedOrMsisdnValidation = false;
        synchronized (stateLock) {
            // isConnected takes stateLock again, which is allowed because Java monitors are
            // re-entrant.
            if (isConnected() || ConnectionState.MSISDN_VALIDATION.equals(connectionState)) {
                isConnectedOrMsisdnValidation = true;
            }
        }
        return isConnectedOrMsisdnValidation;
    }

    public final boolean isDisconnected() {
        boolean isDisconnected = false;
        synchronized (stateLock) {
            if (ConnectionState.NOT_CONNECTED.equals(connectionState)) {
                isDisconnected = true;
            }
        }
        return isDisconnected;
    }

    public final String getConnectionStatus() {
        String cs = null;
        synchronized (stateLock) {
            cs = connectionState.toString();
        }
        return cs;
    }

    public final void onRegistered() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("Registered to relay");
        }

        // received register acknowledge
        handler.removeMessages(CHECK_REGISTER_ACK);

        // Validation starts only if it was not already requested and the validator says it is
        // needed; the state becomes MSISDN_VALIDATION after the message is posted.
        boolean shouldValidate = !authenticator.isRequested()
                && authenticator.isValidationNeeded();

        if (shouldValidate) {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("MSISDN validation required");
            }
            handler.sendEmptyMessage(HANDLE_VALIDATION);
            synchronized (stateLock) {
                connectionState = ConnectionState.MSISDN_VALIDATION;
            }
        } else {
            if (TaggedLogger.isInfoEnabled()) {
                log.info("No MSISDN validation required");
            }
            // Without validation the connection completes at once, then the 7TP id and the relay
            // address as token go to the engine.
            onConnected();
            sendZ7TpId();
            OCEngine.setZ7Token(settings.getConnection().getRelayAddress());
        }
    }

    public final void onKeepAliveSucceeded() {
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("[keepAliveSendSucceeded]");
        }

        // Cancels the pending timeout before reporting success, so the timeout cannot fire
        // onKeepAliveFailed for an answered keep-alive.
        if (Z7AlarmManagerImpl.getInstance().isScheduled(keepAliveTimeoutAlarm)) {
            Z7AlarmManagerImpl.getInstance().cancelAlarm(keepAliveTimeoutAlarm);
        }

        inactivityDetector.onKeepaliveResult(true);
        runKeepAlive();

    }

    public final ConnectionState getConnectionState() {
        ConnectionState ret;
        synchronized (stateLock) {
            ret = connectionState;
        }
        return ret;
    }

    public final void onRegistrationFailed() {
        // The disconnect is only posted, while the reconnect alarm is armed right away on this
        // thread, before the teardown runs.
        disconnect(ConnectionEvent.CONNECT_FAILED_RELAY_REGISTRATION);
        if (TaggedLogger.isInfoEnabled()) {
            log.info("scheduling reconnect due to failed registration");
        }
        scheduleReconnect();
    }

    public final void restartTransportTimeout() {
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("[restartTransportTimeout] cs: " + getConnectionStatus());
        }

        // only enabled when settings enable
        if (settings.isTimeoutEnabled()) {

            // A new 45 s check is armed only when handler.hasPendingMessage(CHECK_TRANSPORT_TIMEOUT) reports false for it.
            if (!handler.hasPendingMessage(CHECK_TRANSPORT_TIMEOUT)) {
                if (TaggedLogger.isDebugEnabled()) {
                    log.debug("Scheduling new transport timeout check");
                }
                handler.sendEmptyMessageAfter(CHECK_TRANSPORT_TIMEOUT, 45000L);
            }
        } else {
            if (TaggedLogger.isDebugEnabled()) {
                log.debug("Canceled the transport timeout check");
            }
            // With timeouts disabled, any pending check is removed.
            handler.removeMessages(CHECK_TRANSPORT_TIMEOUT);
        }
    }

    public final void enableMsisdnFailover() {
        msisdnFailover = true;
    }

    public final void disableMsisdnFailover() {
        // Sends the 7TP id only on the switch from on to off; a second call does nothing.
        if (msisdnFailover) {
            sendZ7TpId();
            msisdnFailover = false;
        }
    }

    public final void onEngineStarted() {
        // Posts HANDLE_STOP to the handler thread.
        handler.sendEmptyMessage(HANDLE_STOP);
    }

    /**
     * The auth token request got its answer (token or error).
     */
    public static void tokenRequestFinished() {
        // Only logs, at debug level.
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("Auth token request finished");
        }
    }

    /**
     * Drops the stored relay registration, so the next connect registers anew.
     */
    public static void clearRegistration() {
        // Clears the relay info on the engine's shared connection parameters.
        ClientEngine.getInstance().getConnectionParams().clearRelayInfo();
    }
}
