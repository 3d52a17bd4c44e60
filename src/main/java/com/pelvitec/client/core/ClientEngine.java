/*
 * Runs the client's single relay session. The constructor wires one MultiplexTransport,
 * ConnectionManager and TaskManager together with the handlers built on them, and the public
 * methods turn app requests and platform events into queued tasks or connection changes. A polling
 * request is built by buildRequest into IntKeyedMap parameters, turned into a start task by
 * PollManager and submitted to the TaskManager; profile updates and status reports are submitted
 * the same way. Connection callbacks from ConnectionManager are forwarded to the TaskManager. The
 * static constants read resources through AppContext.appContext when the class is initialised, so
 * AppContext.init must have run before this class is first used.
 */
package com.pelvitec.client.core;

import android.util.Base64;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.config.applier.OCEngineConfigurationApplier;
import com.pelvitec.config.handler.ConfigurationHandler;
import com.pelvitec.config.handler.ConfigurationTaskHandler;
import com.pelvitec.client.callback.PollManager;
import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.connection.SocketConnection;
import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.client.core.task.TaskManager;
import com.pelvitec.client.task.DefaultTaskFactory;
import com.pelvitec.client.task.TaskFactory;
import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.handler.Definition;
import com.pelvitec.io.KeepAliveListener;
import com.pelvitec.io.MultiplexTransport;
import com.pelvitec.io.ProvisioningReport;
import com.pelvitec.oc.R;
import com.pelvitec.telemetry.SystemEventType;
import com.pelvitec.util.Done;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.SmsNotification;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ClientEngine implements ConnectionListener {
    private static final TaggedLogger log = TaggedLogger.getInstance(ClientEngine.class);

    /**
     * These three constants are read once, at class initialisation, and stay fixed for the life of
     * the process. If AppContext.appContext is still null at that point, class initialisation
     * fails.
     */
    public static final String defaultRelayHost = AppContext.appContext.getResources().getString(R.string.general_relay_host);
    public static final int defaultRelayPort = AppContext.appContext.getResources().getInteger(R.integer.general_relay_port);
    /**
     * Any non-zero resource value turns on client-only mode. In that mode SMS triggers do not
     * reconnect, and profiles go to the system log instead of being sent as relay tasks.
     */
    public static final boolean clientOnly = AppContext.appContext.getResources().getInteger(R.integer.client_openchannel_client_only) != 0;

    /**
     * This value is passed to LoginCallbacks in the constructor, so changing it later does not
     * reach the engine that has already been built.
     */
    public static int connectTimeout = 15;
    /** Mailbox (instance) of the poll service on the relay. */
    public static int MAILBOX = 0;
    /**
     * The next value nextId will return. It starts at 500 and goes back to 500 instead of
     * overflowing.
     */
    private static int nextRequestId = 500;

    private final TransportSettings connectionParams;
    private final ConnectionManager connectionManager;
    private final TaskManager taskManager;
    private final LoginCallbacks requestSender;
    private final PollManager dispatcher;
    private final MultiplexTransport transport;
    private final ProfileTaskSource profileTask;
    private final UpgradeNotificationHandler cacheManager;
    private final ConfigurationHandler pushManager;
    private final TaskFactory statusReporter;

    private boolean endpointCreated = false;

    /**
     * Protected constructor; the single instance comes from CoreHolder through getInstance. The
     * transport's three sides are prepared and it is given its ConnectionManager before the
     * TaskManager and the handlers that use both are created.
     */
    protected ClientEngine() {
        connectionParams = new TransportSettings(getRelayHost(), getRelayPort());
        // Records whether the settings already hold a non-zero address. sendProfileUpdate uses
        // this to label a client-only profile as endpoint_created or endpoint_changed.
        endpointCreated = connectionParams.getAddress().getValue() != 0;
        transport = new MultiplexTransport(connectionParams);

        transport.prepareInbound();
        transport.prepareOutbound();
        transport.prepareControl();

        // Host and port are read again from the same preference keys used for TransportSettings,
        // so both get the same relay unless the preferences change in between.
        connectionManager = new ConnectionManager(new SocketConnection(getRelayHost(), getRelayPort()), transport);
        connectionManager.addListener(this);
        transport.setConnectionManager(connectionManager);
        transport.addKeepAliveListener(new KeepAliveListener(connectionManager));

        taskManager = new TaskManager(connectionManager);
        requestSender = new LoginCallbacks(transport, connectionParams, connectTimeout, connectionManager, taskManager);
        dispatcher = new PollManager(transport, taskManager);
        // The engine and the PollManager both listen for connection events.
        connectionManager.addListener(dispatcher);
        // Streams of type 288 are routed to the PollManager. TrafficLogger treats command 288 as
        // the polling family.
        transport.registerStreamFactory((short) 288, dispatcher);
        profileTask = new ProfileUpdateTask(requestSender, taskManager, connectionParams);

        cacheManager = new UpgradeNotificationHandler(transport, new DownloadLauncher(AppContext.appContext));
        pushManager = new ConfigurationTaskHandler(transport, taskManager, connectionManager);

        statusReporter = new DefaultTaskFactory(requestSender);
    }

    public static ClientEngine getInstance() {
        return CoreHolder.instance;
    }

    /**
     * Synchronized, so two callers never get the same id. The reset happens before the value is
     * returned, so Integer.MAX_VALUE itself is never handed out: after MAX_VALUE - 1 the next call
     * returns 500. Every result therefore lies between 500 and MAX_VALUE - 1.
     */
    public static synchronized int nextId() {
        if (nextRequestId == Integer.MAX_VALUE) {
            nextRequestId = 500;
        }
        return nextRequestId++;
    }

    public static String getRelayAddress() {
        return getRelayHost() + ":" + getRelayPort();
    }

    /**
     * Reads the preference on every call, without caching. The resource value is used only when no
     * preference is stored; getRelayPort works the same way.
     */
    private static String getRelayHost() {
        return PreferenceStore.getString("relayHost", defaultRelayHost);
    }

    private static int getRelayPort() {
        return PreferenceStore.getInt("relayPort", defaultRelayPort);
    }

    /**
     * Appends the bundle form of each non-null definition to the DEFINITIONS list, creating that
     * list if it is missing. Existing entries are kept. A null or empty spec leaves params
     * unchanged.
     */
    private static void addEntries(List<Definition> spec, IntKeyedMap params) {
        if (spec == null || spec.size() == 0) {
            return;
        }
        List entries = params.getList(ParamKeys.DEFINITIONS);
        if (entries == null) {
            entries = new ArrayList<>();
            params.put(ParamKeys.DEFINITIONS, entries);
        }
        for (Definition e : spec) {
            if (e != null) {
                entries.add(e.toBundle());
            }
        }
    }

    /**
     * Parses url only to get the host and port for the Host header, and throws
     * IllegalArgumentException if the URL is malformed. refererUrl carries the path and query that
     * startPolling built. Every other argument goes unchanged to PollManager.buildPollRequest.
     */
    private IntKeyedMap buildRequest(int type, String appName, String url, String method, String protocol,
                                     String requestLine, String headers, byte[] data, int enumeration, int serviceId, List<Long> uids,
                                     int pollFrequency, int readTimeout, int maxCount, String requestId, boolean isUdp,
                                     int uncachedRequests, boolean allowDormant, String refererUrl, String origin) {
        URL enumId;
        try {
            enumId = new URL(url);
        } catch (MalformedURLException ex) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("URL is malformed: " + url, ex);
            }
            throw new IllegalArgumentException("URL is malformed: " + url, ex);
        }
        String host = enumId.getHost();
        // getPort() is -1 when the URL has no explicit port; the Host header then carries no port.
        int port = enumId.getPort();

        // A request line supplied by the caller is used as is. Otherwise one is built: method GET,
        // refererUrl "/a?b=1" and a null protocol give "GET /a?b=1 HTTP/1.1", and an empty
        // refererUrl gives the path "/".
        if (requestLine == null) {
            StringBuilder requestLineBuff = new StringBuilder(method).append(' ');
            if (refererUrl != null && refererUrl.length() != 0) {
                requestLineBuff.append(refererUrl).append(' ');
            } else {
                requestLineBuff.append("/ ");
            }
            if (protocol == null) {
                requestLineBuff.append("HTTP/1.1");
            } else {
                requestLineBuff.append(protocol);
            }
            requestLine = requestLineBuff.toString();
        }

        StringBuilder headerBuff = new StringBuilder();

        // add a Host header unless the caller already supplied one
        if (!headers.toLowerCase().trim().startsWith("host:") && !headers.toLowerCase().trim().contains("\nhost:")) {
            headerBuff.append("Host: ").append(host);
            if (port != -1) {
                headerBuff.append(':').append(port);
            }
            headerBuff.append("\r\n");
        }

        return dispatcher.buildPollRequest(type, appName, enumId, requestLine, headerBuff.append(headers).toString(),
            data, enumeration, serviceId, uids, pollFrequency,
            readTimeout, maxCount, requestId, isUdp, uncachedRequests, allowDormant, origin);
    }

    /**
     * returns the started polling uid
     */
    public final int startPolling(int type, String appName, String url, String method, String protocol,
                                  String requestLine, String headers, byte[] data, int enumeration, int serviceId, List<Long> uids,
                                  int pollFrequency, int readTimeout, int maxCount, String requestId, boolean isUdp,
                                  int uncachedRequests, boolean allowDormant, List<Definition> specs, String origin) {
        // Returns 0 when the URL is malformed or the created task has no data, -1 when any
        // exception is thrown, and otherwise the REQUEST_ID entry of the built request (0 if that
        // entry is absent).
        try {
            StringBuilder referer = new StringBuilder();
            try {
                URL uri = new URL(url);
                referer.append(uri.getPath());
                String query;
                if ((query = uri.getQuery()) != null) {
                    referer.append('?').append(query);
                }
            } catch (MalformedURLException ex) {
                if (TaggedLogger.isErrorEnabled()) {
                    log.error("URL [" + url + "] is apparently malformed");
                }
                return 0;
            }
            IntKeyedMap request = this.buildRequest(type, appName, url, method, protocol, requestLine,
                headers, data, enumeration, serviceId, uids, pollFrequency, readTimeout,
                maxCount, requestId, isUdp, uncachedRequests, allowDormant, referer.toString(), origin);
            // Definitions are added after the request is built, so they join any DEFINITIONS list
            // that buildPollRequest already put there.
            addEntries(specs, request);
            QueuedTask task = dispatcher.createStartRequest(request);
            // The task is submitted in every case; only the return value depends on whether it
            // carries data.
            taskManager.submitTask(task);
            return task.getData() != null ? request.getInt(ParamKeys.REQUEST_ID, 0) : 0;
        } catch (Exception ex) {
            if (TaggedLogger.isWarnEnabled()) {
                log.warnWithThrowable("startPolling failed: ", ex);
            }
            return -1;
        }
    }

    @Override
    public final void onAuthPending() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[connectionPending()]");
        }
        taskManager.onAuthPending();
    }

    public final void onSmsNotification(SmsNotification nf) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[processSmsNotification] nf: " + nf);
        }

        // Trigger 2 passes the app data on to the transport and does not reconnect. Triggers 0 and
        // 1 only log, then reconnect unless the client is in client-only mode. Any other value
        // returns without reconnecting.
        int trigger = nf.getTriggerCommandId();
        boolean doConnect = true;

        switch (trigger) {
            case 2:
                doConnect = false;
                long trans = nf.getAddressInfo();
                byte[] appData = nf.getAppData();
                int origPacketId = nf.getOrigPacketId();
                if (TaggedLogger.isInfoEnabled()) {
                    log.info("Received 7TP packet, id: " + origPacketId);
                }
                // The payload bytes are wrapped in a stream and passed to sendPacket together with
                // the notification's payload length and the original packet id.
                ByteArrayInputStream bis = new ByteArrayInputStream(appData);
                DataInputStream dis = new DataInputStream(bis);
                transport.sendPacket(trans, dis, nf.getPayloadLength(), (short) origPacketId);
                break;
            case 1:
                if (TaggedLogger.isInfoEnabled()) {
                    log.info("Got high priority trigger");
                }
                break;
            case 0:
                if (TaggedLogger.isInfoEnabled()) {
                    log.info("Got normal trigger");
                }
                break;
            default:
                if (TaggedLogger.isInfoEnabled()) {
                    log.info("Unsupported trigger command " + trigger);
                }
                return;
        }
        if (doConnect && !clientOnly) {
            connectionManager.resetAndConnect();
        }
    }

    public final void onPhysicalConnectionStateChanged(boolean up, int networkType) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("onPhysicalConnectionStateChanged(" + up + ")");
        }
        // Network down disconnects with the no-connection reason. Network up records the network
        // type and acts only if the manager is currently disconnected.
        if (!up) {
            connectionManager.disconnect(ConnectionEvent.DISCONNECT_NO_CONNECTION);
        } else {
            connectionManager.setNetworkType(networkType);
            if (connectionManager.isDisconnected()) {
                // connect directly only if push triggering is disabled
                boolean needManualConnect = AppContext.appContext.getResources().getInteger(R.integer.push_android_enable_trigger) == 0;
                if (needManualConnect) {
                    connectionManager.requestConnect(true);
                } else {
                    // With push triggering on, no connection is requested here; the task queue is
                    // only prompted to process.
                    taskManager.triggerQueueProcessing();
                }
            } else {
                if (TaggedLogger.isDebugEnabled()) {
                    log.debug("PhysicalConnectionStateChanged event ignored. connection manager is in state: " + connectionManager.getConnectionStatus());
                }
            }
        }
    }

    public final void sendProfileUpdate(boolean force, boolean radioAware) {
        // Without force, nothing is sent unless the persisted profile_update_needed flag is set.
        // ProfileUpdateTask clears that flag after a successful send.
        if (!force && !ClientState.isProfileUpdateNeeded()) {
            return;
        }
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("sendProfileUpdate with force:" + force + " allowToRadioUp:" + radioAware + ", is client only:" + clientOnly);
        }

        // in client-only mode the profile goes to the OCEngine system log instead of the relay
        if (clientOnly) {
            // Builds the profile CSV followed by ",endpoint_status," and then endpoint_created or
            // endpoint_changed, and Base64-encodes its bytes without line breaks. After an
            // endpoint_created report the address is checked again, so later reports say
            // endpoint_changed once the address is non-zero.
            ProvisioningReport info = connectionParams.getInfo();
            StringBuffer sb = new StringBuffer(info.toCsv());
            sb.append(",endpoint_status").append(",");
            if (endpointCreated) {
                sb.append("endpoint_changed");
            } else {
                sb.append("endpoint_created");
                endpointCreated = connectionParams.getAddress().getValue() != 0;
            }
            String payload = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);
            OCEngine.reportZ7SystemLog(SystemEventType.CLIENT_PROFILE.getCode(), payload, "", "");
        } else {
            // Outside client-only mode the profile is sent as a queued task whose success and
            // failure handling is in ProfileUpdateTask.
            QueuedTask t = profileTask.createProfileTask(radioAware);
            taskManager.submitTask(t);
        }
    }

    public final boolean hasPending(int id) {
        return dispatcher.isSubscribed(id);
    }

    /**
     * Calls stopPoll, so getting this info also ends the poll for id.
     */
    public final Done getPendingInfo(int id) {
        return dispatcher.stopPoll(id);
    }

    @Override
    public final void onConnected() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[connectionEstablished()]");
        }
        taskManager.onConnected();
    }

    @Override
    public final void onDisconnected() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[connectionUnavailable()]");
        }
        taskManager.onDisconnected();
    }

    @Override
    public final void onConnectFailed() {
        if (TaggedLogger.isInfoEnabled()) {
            log.info("[connectFailed()]");
        }
        taskManager.onConnectFailed();
    }

    /**
     * Installs TrafficLogger as the transport's frame sink and adds the configuration applier
     * before the first profile update. That update is not forced, so it is sent only if the flag
     * is set.
     */
    public final void start() {
        transport.setFrameSink(new TrafficLogger());
        pushManager.addApplier(new OCEngineConfigurationApplier());
        sendProfileUpdate(false, true);
    }

    /**
     * Does nothing unless the connection manager reports that it is disconnected.
     */
    public final void reconnect() {
        if (connectionManager.isDisconnected()) {
            connectionManager.resetAndConnect();
        }
    }

    /**
     * Calls stopAllPolling, so this ends every active poll.
     */
    public final Done getSessionInfo() {
        return dispatcher.stopAllPolling();
    }

    public final void stop() {
        ClientState.isConfigurationUpdateNeeded();
        pushManager.requestFullResync();
    }

    public final ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public final TaskManager getTaskManager() {
        return taskManager;
    }

    public final TransportSettings getConnectionParams() {
        return connectionParams;
    }

    public final void sendStatusReport() {
        QueuedTask reportTask = statusReporter.createTask();
        taskManager.submitTask(reportTask);
    }
}
