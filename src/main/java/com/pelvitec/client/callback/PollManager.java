/*
 * Tracks polling subscriptions on the server side. It builds START_POLL, STOP_POLL and
 * GET_CACHE_DATA tasks and sends them over the multiplexed transport when the task manager calls
 * buildRequest. It then turns replies, send failures, timeouts and server-pushed invalidation
 * lists into PollStatus updates on the subscription cache. Three pieces of state link these steps.
 * startTokens maps a START task's token to its subscription while the task is still queued.
 * pendingTokens maps a sent START or STOP token to its subscription IDs until the reply or failure
 * arrives, and trackedIds holds subscriptions whose start was sent and not since stopped or
 * invalidated.
 */
package com.pelvitec.client.callback;

import android.util.SparseArray;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.core.SecretStore;
import com.pelvitec.client.core.SubscriptionCacheManager;
import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.client.core.task.RetryTask;
import com.pelvitec.client.core.task.TaskListener;
import com.pelvitec.client.core.task.TaskManager;
import com.pelvitec.client.core.task.TaskStatus;
import com.pelvitec.client.core.task.TaskType;
import com.pelvitec.client.spi.SettingsMarker;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.handler.ConfigMessage;
import com.pelvitec.handler.ConfigReader;
import com.pelvitec.handler.RecordReader;
import com.pelvitec.handler.SessionMessage;
import com.pelvitec.handler.StatusMessage;
import com.pelvitec.handler.ThNotification;
import com.pelvitec.io.CachedDataToken;
import com.pelvitec.io.PacketAddress;
import com.pelvitec.io.PacketListener;
import com.pelvitec.io.StreamFactory;
import com.pelvitec.io.MultiplexTransport;
import com.pelvitec.io.TransportHeader;
import com.pelvitec.util.Done;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PollManager implements ConnectionListener, TaskListener, StreamFactory, PacketListener {
    private static final TaggedLogger       LOG = TaggedLogger.getInstance(PollManager.class);
    /**
     * Maps the token of a sent START or STOP request to the subscription IDs it covers. An entry
     * is added right after sending and removed when the reply, a send failure or a timeout
     * arrives. It is touched only through the synchronized helpers, which lock this manager.
     */
    private final Map<Integer, List<Integer>> pendingTokens = new HashMap<Integer, List<Integer>>();
    /**
     * Holds subscriptions whose START was sent and that have not since been stopped, invalidated
     * or lost to a decode failure. Start replies report POLLING or FAILED only for IDs still in
     * this set, so a subscription invalidated while its start was pending gets no late status.
     */
    private final Set<Integer>              trackedIds = new HashSet<Integer>();
    /**
     * Maps the token of each START task that was created but not yet sent to its subscription ID,
     * so stopPoll can cancel a queued start instead of sending a STOP. Every access synchronizes
     * on this array itself.
     */
    private final SparseArray<Integer>      startTokens = new SparseArray<Integer>();
    
    private final ClientCallback            statusListener;
    private final MultiplexTransport        transport;
    private final PacketAddress             requestBuffer;
    private SettingsMarker    tokenListener;
    private SecretStore          storageHandler;
    private final TaskManager               taskManager;
    
    public PollManager(MultiplexTransport session, TaskManager taskManager) {
        this.transport = session;
        this.taskManager = taskManager;
        int mailbox = ClientEngine.MAILBOX;
        // Every request in this class is sent to this one fixed address.
        this.requestBuffer = new PacketAddress(17, (byte) 0);

        // Command group 288 is also the group every sendRequest call below uses.
        session.registerCommand((short) 288, 1006);
        session.registerCommand((short) 291, 3);
        // The subscription cache receives every status change; it is always set here, before any
        // other method can run.
        statusListener = new SubscriptionCacheManager(taskManager, this);
    }
    
    public boolean isSubscribed(int appId) {                 
        return statusListener != null ? statusListener.isActive(appId) : false;
    }

    /**
     * Cancels polling for one subscription by one of three routes. If a START or STOP for it is
     * already awaiting a reply, it does nothing; if its START is still queued, it fails that task;
     * otherwise it queues a STOP_POLL request. All three routes return OK. Only ID 0 is refused,
     * and stopAllPolling is the one path that sends 0.
     */
    public Done stopPoll(int subscriptionId) {
        if (subscriptionId == 0) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("subscriptionId is 0"); 
            }
            return Done.FAILED;
        }
        // Scans every pending list; true means a START or STOP for this ID was sent and its reply
        // has not come back yet.
        boolean isPending = hasPendingToken(Integer.valueOf(subscriptionId));
        
        if (LOG.isTraceEnabled()) {
            LOG.trace("[stopPoll] subscriptionId: " + subscriptionId + ", isPending: " + isPending); 
        }
        
        if (!isPending) {
            /**
             * Try to find pending task token. If found, 
             * just finish the task  
             * instead of building a STOP_POLL request
             */
            Integer token = findTokenBySubscription(subscriptionId);
            if (token != null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Removing start polling task with token: " + token); 
                }
                // Finishes the still-queued START task as FAILED rather than sending anything. The
                // lookup above already removed its startTokens entry, so a second stopPoll for the
                // same ID falls through to a STOP_POLL request.
                TaskStatus status = TaskStatus.FAILED;
                taskManager.finishTask(token, status);
            }
            else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No task token find by subscriptionId: " + subscriptionId); 
                }

                QueuedTask task = buildStopPoll(subscriptionId);
                taskManager.submitTask(task);
            }
        }
        return Done.OK;
    }

    /**
     * Sends a STOP_POLL request with subscription id 0.
     */
    public Done stopAllPolling() {
        // buildStopPoll takes an int, so the boxed 0 is unboxed. Unlike stopPoll, this skips both
        // the pending check and the queued-start check.
        QueuedTask task = buildStopPoll(Integer.valueOf(0));
        taskManager.submitTask(task);
        
        return Done.OK;
    }
    
    /**
     * Builds a polling request.
     */
    public static IntKeyedMap buildPollRequest(int requestId, String hierarchicalUrl, URL urlParsed, String appId, String mimeType, byte[] body, int bearer, int interval,
            List<Long> events, int lifetime, int flags, int ttlSeconds, String cookie, boolean delayedResponse, int csPollTimeout, boolean temp, String certHash) {
        IntKeyedMap pollRequest = new IntKeyedMap();
        
        if (LOG.isInfoEnabled()) { LOG.info(": Sending request with request_id = " + requestId + " URL:"  + urlParsed); }
        // The protocol is read before the temp check, so urlParsed must be non-null even for temp
        // polls, which never send it.
        String protocolString = urlParsed.getProtocol();
        // ======================================
        // Populate the poll request in this structure
        pollRequest.put(ParamKeys.REQUEST_ID, Integer.valueOf(requestId));
        String ocAppId = (hierarchicalUrl == null)?  "unknown" : hierarchicalUrl;

        pollRequest.put(ParamKeys.HIERARCHICAL_URL, ocAppId);
        pollRequest.put(ParamKeys.BEARER, Long.valueOf(bearer));

        pollRequest.put(ParamKeys.TIMESTAMP, new Date());

        // Zero means unset for ttl, interval, lifetime and flags; such keys are left out of the
        // map rather than sent as zero.
        if (ttlSeconds != 0) {
            pollRequest.put(ParamKeys.TTL, Long.valueOf(ttlSeconds));
        }
        if (interval != 0) {
            // The interval is narrowed to a byte, so only its low 8 bits are kept: 300 is sent as
            // 44 and 200 as -56.
            pollRequest.put(ParamKeys.INTERVAL, Byte.valueOf((byte) interval));
        }

        // if there are any filter events to be added to the request
        if (events != null && !events.isEmpty()) {

            pollRequest.put(ParamKeys.EVENTS, events);
        }

        // request lifetime
        if (lifetime != 0) {
            pollRequest.put(ParamKeys.LIFETIME, Long.valueOf(lifetime));
        }

        if (flags != 0) {
            pollRequest.put(ParamKeys.FLAGS, Long.valueOf(flags));
        }
        
        // A temp poll carries only the common fields above. Protocol, app ID, MIME type, body,
        // cookie, the delayed-response flag, the poll timeout and the certificate hash are added
        // only for a normal poll.
        if (temp) {
            pollRequest.put(ParamKeys.TEMP_POLL, Boolean.TRUE);
            if (LOG.isInfoEnabled()) {
                LOG.info(": Sending temp poll request: " + pollRequest);
            }
        }
        else {
            // put it into the poll request data structure
            pollRequest.put(ParamKeys.PROTOCOL, protocolString);

            if (appId != null && appId.length() != 0) {
                pollRequest.put(ParamKeys.APP_ID, appId);
            }

            // MIME type and cookie are put even when null. App ID, body and cert hash, by
            // contrast, are left out when null or empty.
            pollRequest.put(ParamKeys.MIME_TYPE, mimeType);

            if (body != null && body.length > 0) {
                pollRequest.put(ParamKeys.BODY, body);
            }
            
            pollRequest.put(ParamKeys.COOKIE, cookie);
                            
            pollRequest.put(ParamKeys.DELAYED_RESPONSE, Boolean.valueOf(delayedResponse));

            pollRequest.put(ParamKeys.CS_POLL_TIMEOUT, Integer.valueOf(csPollTimeout));

            if (certHash != null && certHash.length() != 0) {
                if (LOG.isInfoEnabled()) { LOG.info("adding cert hash: " + certHash + " to poll request"); }
                pollRequest.put(ParamKeys.CERT_HASH, certHash);
            }
        }
        
        return pollRequest;
    }
    
    /**
     * Removes and returns the token's list in one locked step, so each list is handed to only one
     * caller. It returns null when the token has no entry, as for a second reply to the same token
     * or for a CachedDataToken, which is never stored here.
     */
    private synchronized List<Integer> removePendingTokens(Object token) {
        List<Integer> ids = pendingTokens.remove(token);
        return ids;
    }    
    
    /**
     * Creates the list on the token's first use. An ID added twice under one token is listed twice
     * and later reported twice.
     */
    private synchronized void addPendingToken(Integer token, Integer id) {
        List<Integer> subscriptionIds = pendingTokens.get(token);
        if (subscriptionIds == null) {
            subscriptionIds = new ArrayList<Integer>();
            pendingTokens.put(token, subscriptionIds);
        }
        subscriptionIds.add(id);
    }    
    
    /**
     * Reports a send failure or timeout for the request the token belongs to. A cache-data token
     * carries its subscription ID directly and was never put in pendingTokens. An Integer token
     * belongs to a START or STOP, whose pending IDs are removed, reported and untracked.
     */
    private void notifyStatus(Object resToken, PollStatus status) {
        if (resToken instanceof CachedDataToken) { //GET_CACHE_DATA task resToken
            CachedDataToken cachedDataToken = (CachedDataToken) resToken;
            if (statusListener != null) {
                statusListener.dispatch(Integer.valueOf(cachedDataToken.getSubscriptionId()), status);
            }
        }
        else if (resToken instanceof Integer) { // START/STOP POLL task resToken
            List<Integer> ids = removePendingTokens(resToken);
            if (ids != null) {
                for (Integer id : ids) {
                    if (statusListener != null) {
                        statusListener.dispatch(id, status);
                    }
                    //remove the subscriptionId from local data structures
                    if (id != null) trackedIds.remove(id);
                }
            }
        }
        else {
            if (LOG.isErrorEnabled()) { LOG.error("Invalid token : " + resToken); }
        }
    }
    
    /**
     * Each notification's type picks the status dispatched for its subscription. The dispatch
     * state from the transport header is passed on as the "interface" attribute for both
     * invalidation types; only type 1 also carries the cached content size.
     */
    private void applyInvalidations(List<ThNotification> notifications, int dispatchState) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Got list: " + notifications); 
        }
        for (ThNotification notification : notifications) {
            int subscriptionId = notification.getClientSubscriptionId();
            switch (notification.getType()) {
                case 1: // invalidated with cache
                    long size = notification.getSize();
                    if (LOG.isInfoEnabled()) {
                        LOG.info(": Invalidating entry for id " + subscriptionId + " with cache, cached content size " + size);
                    }
                    if (statusListener != null) {
                        AttributeStore params = new AttributeStore();
                        params.put("content_size", Long.valueOf(size));
                        params.put("interface", Integer.valueOf(dispatchState));
                        statusListener.dispatch(Integer.valueOf(subscriptionId), PollStatus.INVALIDATED_W_CACHE, params);
                    }
                    break;
                case 2: // invalidated without cache
                    if (LOG.isInfoEnabled()) { LOG.info(": Invalidating entry for id {} without cache " + subscriptionId); }
                    if (statusListener != null) {
                        AttributeStore params = new AttributeStore();
                        params.put("interface", Integer.valueOf(dispatchState));
                        statusListener.dispatch(Integer.valueOf(subscriptionId), PollStatus.INVALIDATED_WO_CACHE, params);
                    }
                    break;
                case 3: // stop polling
                    if (LOG.isInfoEnabled()) { LOG.info(": Stop polling for id " + subscriptionId); }
                    if (statusListener != null) {
                        statusListener.dispatch(Integer.valueOf(subscriptionId), PollStatus.DELETED);
                    }
                    break;
                // Unknown types dispatch no status but still reach the untracking step below.
                default:
                    break;
            }
            
            //remove the id from tracked local set
            trackedIds.remove(Integer.valueOf(subscriptionId));
        }
    }
    
    /**
     * Linear in the total number of pending IDs. It holds the same lock as the add and remove
     * helpers, so it sees a consistent map.
     */
    private synchronized boolean hasPendingToken(Integer id) {
        for (List<Integer> ids : pendingTokens.values()) {
            if (ids.contains(id)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Drains the stream into memory in 4096-byte chunks, so the 1008 handler can parse the same
     * bytes twice.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Returns null instead of throwing when serialization fails. Callers store the result as task
     * data as is, so a failure yields a task whose data is null.
     */
    private static byte[] marshal(IntKeyedMap map) { 
        byte[] array = null; 
        try  {  
            array = ObjectSerializer.serialize(map);  
        }  
        catch (Exception e) {
            if (LOG.isInfoEnabled()) {
                LOG.infoWithThrowable(": Error while marshalling outgoing message: " + e.getMessage(), e);
            }
        } 
        return array; 
    }
    
    /**
     * The subscription ID travels in the task's retry-count field, which buildRequest reads back.
     * The STOP token is a plain Integer from ClientEngine.nextId, so its reply and failures go
     * through the pendingTokens path. Unlike a START, a stop is never put in startTokens.
     */
    private QueuedTask buildStopPoll(int subscriptionId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("sendStopPoll(" + subscriptionId + ")");
        }

        IntKeyedMap request = new IntKeyedMap();
        request.put(ParamKeys.SUBSCRIPTION_IDS, Collections.singletonList(Integer.valueOf(subscriptionId)));

        Integer token = ClientEngine.nextId();

        RetryTask task = new RetryTask();
        task.setType(TaskType.STOP_POLL);
        task.setToken(token);
        task.setResponseListener(this);
        task.setListener(this);

        byte[] data = marshal(request);
        task.setData(data);
        task.setRetryCount(subscriptionId);
        
        return task;
    }
    
    /**
     * Reverse lookup over the token-to-ID array. It returns the first token whose value equals the
     * ID and removes that entry, so a queued START can be matched at most once. It returns null
     * when no START was created or the START has already been sent.
     */
    private Integer findTokenBySubscription(int subscriptionId) {
        synchronized (startTokens) {
            Integer token = null;
            int size = startTokens.size();
            for (int i = 0; i < size; i++) {
                if (startTokens.valueAt(i) == subscriptionId) {
                    token = startTokens.keyAt(i);
                    break;
                }
            }
            
            //remove it as it will be used once
            if (token != null) {
                startTokens.remove(token);
            }
            return token;
        }
    }
    
    /**
     * Requests cached content for a subscription from the given byte offset, at most 1048576 bytes
     * (1 MiB) per reply. The CachedDataToken pairs the subscription ID with a fresh ID, so
     * failures and the 1004 reply can find the subscription without pendingTokens.
     */
    public final QueuedTask createCacheRequest(int subscriptionId, long offset) {
        IntKeyedMap request = new IntKeyedMap();
        request.put(ParamKeys.REQUEST_ID, Integer.valueOf(subscriptionId));
        request.put(ParamKeys.OFFSET, Long.valueOf(offset));
        request.put(ParamKeys.MAX_SIZE, Long.valueOf(1048576L));

        RetryTask task = new RetryTask();
        task.setType(TaskType.GET_CACHE_DATA);
        CachedDataToken token = new CachedDataToken(subscriptionId, ClientEngine.nextId());
        task.setToken(token);
        task.setResponseListener(this);
        task.setListener(this);

        byte[] data = marshal(request);
        task.setData(data);
        task.setRetryCount(subscriptionId);
        
        return task;
    }    

    /**
     * Create a polling request task based on request IntKeyedMap
     */
    public final QueuedTask createStartRequest(IntKeyedMap request) {
        // The subscription ID comes from the request's REQUEST_ID entry, or 0 if that entry is
        // missing. It is carried in the retry-count field for sendStartPoll.
        int subscriptionId = request.getInt(ParamKeys.REQUEST_ID, 0);
        int token = ClientEngine.nextId();
        
        RetryTask task = new RetryTask();
        task.setType(TaskType.START_POLL);
        task.setToken(Integer.valueOf(token));
        task.setResponseListener(this);
        task.setListener(this);

        byte[] data = marshal(request);
        task.setData(data);
        task.setRetryCount(subscriptionId);
        /**
         * Register the subscription before START_POLL is sent
         */
        if (statusListener != null) {
            statusListener.select(Integer.valueOf(subscriptionId));
        }

        // The entry lives until sendStartPoll sends the task or stopPoll cancels it.
        synchronized (startTokens) {
            //save the subscriptionId with token
            //we need this to remove a pending start poll task on stopPoll(subscriptionId) method
            startTokens.put(token, subscriptionId);
        }

        return task;
    }    

    /**
     * Sends the request for a queued task.
     */    
    @Override
    public final Done buildRequest(QueuedTask task, PacketListener listener) {
        Done err = null;
        // Called by the task manager when a queued task is due. Each type goes to the same address
        // and command group 288 with its own command ID: 1001 for start, 1002 for stop and 1004
        // for cache data. These IDs match the cases in onResponseReceived.
        switch (task.getType()) {
            case START_POLL: {
                err = sendStartPoll((RetryTask) task, listener);
                break;
            }
            case STOP_POLL: {
                RetryTask retryTask = (RetryTask) task;
                int subscriptionId = retryTask.getRetryCount();
                byte[] data = retryTask.getData();
                err = transport.sendRequest((byte) 0, requestBuffer, (short) 288,
                        (short) 1002, data, listener, retryTask.getToken(), 
                        retryTask.getRadioAware());
                // Recorded after the send whatever its result, so the 1002 reply or a send failure
                // finds the ID under this token. Until then, stopPoll for this ID does nothing.
                addPendingToken((Integer) retryTask.getToken(), subscriptionId);
                if (statusListener != null) {
                    statusListener.dispatch(subscriptionId, PollStatus.DELETE_PENDING);
                }
                break;
            }
            case GET_CACHE_DATA: {            
                RetryTask retryTask = (RetryTask) task;
                byte[] data = retryTask.getData();
                err = transport.sendRequest((byte) 0, requestBuffer, (short) 288,
                        (short) 1004, data, listener, retryTask.getToken(), 
                        retryTask.getRadioAware());
                break;
            }
            // Any other task type is refused without sending anything.
            default: {
                err = Done.FAILED;
                break;
            }
        }
        return err;
    }

    /**
     * Sends a START and moves the subscription from queued to pending. The ID is added to
     * trackedIds and pendingTokens, reported as PENDING, and dropped from startTokens. From then
     * on, stopPoll no longer cancels the task; it finds the ID pending and does nothing.
     */
    private Done sendStartPoll(RetryTask task, PacketListener listener) {
        Done err;
        
        int subscriptionId = task.getRetryCount();
        err = transport.sendRequest((byte) 0, requestBuffer, (short) 288,
                (short) 1001, task.getData(), listener, task.getToken(), 
                task.getRadioAware());
        
        if (!trackedIds.contains(subscriptionId)) {
            trackedIds.add(subscriptionId);
        }
        
        Integer token = (Integer) task.getToken();
        addPendingToken(token, subscriptionId);
        
        if (statusListener != null) { 
            statusListener.dispatch(subscriptionId, PollStatus.PENDING);
        }
        synchronized (startTokens) {
            //remove id by the token
            startTokens.remove(token);
        }
        return err;
    }
    
    /**
     * A successful delivery needs no action; status changes come from the reply.
     */
    @Override
    public final void deliver(PacketAddress dest, Object resToken) {
        // do nothing
    }

    /**
     * A send failure carries a transport reason code, which is only logged; every affected
     * subscription is reported as FAILED.
     */
    @Override
    public final void deliver(PacketAddress dest, Object resToken, byte code) {
        if (LOG.isInfoEnabled()) {
            LOG.info(": sendFailed. Reason: " + code); 
        }
        notifyStatus(resToken, PollStatus.FAILED);
    }

    /**
     * A timeout with no reply follows the same path as a send failure but reports TIMED_OUT.
     */
    @Override
    public final void fail(PacketAddress dest, Object resToken) {
        if (LOG.isInfoEnabled()) {
            LOG.info(": sendTimedOut. token: " + resToken.toString());
        }
        notifyStatus(resToken, PollStatus.TIMED_OUT);
    }

    @Override
    public final void onConnected() {
        // do nothing
    }

    @Override
    public final void onDisconnected() {
        // do nothing
    }

    @Override
    public final void onAuthPending() {
        // do nothing
    }

    /**
     * Only a failed connection attempt clears the subscription cache. Connect, disconnect and
     * auth-pending leave all state as it is.
     */
    @Override 
    public final void onConnectFailed() {
        // erase data
        if (statusListener != null) {
            statusListener.clear();
        }
    }

    @Override
    public final void onTaskDone(QueuedTask task) {
        // do nothing
    }

    /**
     * Only logs; nothing in pendingTokens, trackedIds or startTokens is reset on a retry.
     */
    @Override
    public final void onTaskRetry(QueuedTask task) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("resetTask " + task);
        }
    }
    
    /**
     * Unsolicited data and server requests both go to handleControlMessage. The low byte of the
     * destination is the ID used for any reply, and the header source is passed as dest, which
     * that method checks before replying.
     */
    @Override
    public final Done onDataReceived(Object token, TransportHeader header, short msgId, short cmd, InputStream buffer) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(": Data received. command id: %d, opcode: %d", cmd, header.getOpcode()));
        }
        return handleControlMessage(cmd, header.getDestination().getLowByte(), header.getSource(), token, buffer,
                header.getDispatchState());
    }

    @Override
    public final Done onRequestReceived(Object token, TransportHeader header, short msgId, short cmd, InputStream buffer) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(": Request received. command id: %d, opcode: %d", cmd, header.getOpcode()));
        }
        return handleControlMessage(cmd, header.getDestination().getLowByte(), header.getSource(), token, buffer,
                header.getDispatchState());
    }

    /**
     * Handles replies to requests sent by buildRequest, keyed by command ID, and finishes or
     * acknowledges the matching task. It returns OK except in the 1008 case, which returns the
     * result of handling the flushed list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Done onResponseReceived(Object token, TransportHeader header, short msgId, short cmd, InputStream buffer) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(": Response received. command id: %d, opcode: %d token: %s", cmd, header.getOpcode(), token));
        }
        IntKeyedMap response;
        ConfigReader handler;
        switch (cmd) {
            // 1013 (resume) is handled exactly like 1001 (start).
            case 1001:
            case 1013: {
                if (LOG.isInfoEnabled()) { LOG.info(": Got a start/resume poll response"); }
                
                // Pending ids are taken before decoding. If decoding fails, they are reported
                // as FAILED and untracked.
                List<Integer> ids = removePendingTokens(token);
                
                try { 
                    // Any Throwable while decoding, including a failed cast, goes to the catch
                    // below. That catch fails the task and untracks its IDs.
                    response = (IntKeyedMap) ObjectSerializer.deserialize(buffer);

                    if (LOG.isInfoEnabled()) {LOG.info(response.toString());}
                    ConfigMessage responseMessage = new ConfigMessage(response); 
                    handler = responseMessage.toHashMap();
                    if (handler != null) {
                        if (handler.getEntry("oauth2", ParamKeys.SECRET_ID) != null) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Saving secure storage secrets");
                            }
                            if (storageHandler != null) {
                                // no storage step is performed here
                                SecretStore secretStore = storageHandler;
                            }
                        }
                        else {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("no secret id");
                            }
                        }
                    }
                    else {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("no handler response");
                        }
                    }
                }
                catch (Throwable t) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(": Unable to decode control message: " + t.getMessage());
                    }
                    if (ids != null) {
                        for (Integer id : ids) {
                            if (statusListener != null) {
                                statusListener.dispatch(id, PollStatus.FAILED);
                            }
                            if (id != null) trackedIds.remove(id);
                        }
                    }
                    TaskStatus status = TaskStatus.FAILED;
                    // Finishing the task here means a decode failure never leaves it waiting.
                    taskManager.finishTask(token, status);
                    break;
                }
                
                // Rebuilt from the decoded map because the first message exists only inside the
                // try block.
                ConfigMessage responseMessage = new ConfigMessage(response);
                // A missing error entry, or one with code ERROR_0, counts as success.
                if (responseMessage.getRecipient() == null || ErrorCode.ERROR_0.equals(responseMessage.getRecipient().getCode())) {
                    
                    //inform client that operation is succeeded
                    if (ids != null) {
                        for (Integer id : ids) {
                            // IDs that were invalidated or stopped while the start was pending are
                            // no longer tracked, so they get no POLLING.
                            if (trackedIds.contains(id)) {
                                if (statusListener != null) {
                                    statusListener.dispatch(id, PollStatus.POLLING);
                                }
                            }
                        }
                    }
                    TaskStatus status = TaskStatus.DONE;
                    taskManager.finishTask(token, status);
                }
                else {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(": Could not start polling: " + responseMessage.getRecipient().toString()); 
                    }                    
                    //inform client about failed operation 
                    if (ids != null) {
                        // Unlike a decode failure, a refused start leaves its IDs in trackedIds.
                        for (Integer id : ids) {
                        	if (trackedIds.contains(id)) {
                        		if (statusListener != null) {
	                                statusListener.dispatch(id, PollStatus.FAILED);
	                            }
                        	}
                        }
                    }
                    
                    TaskStatus status = TaskStatus.FAILED;
                    taskManager.finishTask(token, status);
                }
                break;
            }
            case 1002: {
                if (LOG.isInfoEnabled()) { LOG.info(": Got a stop poll response"); }
                                
                // trackedIds.remove returns true only on the first removal, so a subscription
                // already untracked by an invalidation gets no second DELETED.
                List<Integer> ids = removePendingTokens(token);
                if (ids != null) {
                    for (Integer id : ids) {
                        if (trackedIds.remove(id)) {
                        	if (statusListener != null) {
                                  statusListener.dispatch(id, PollStatus.DELETED);
                            }
                        }
                    }
                }
                // The stop task is acknowledged, not finished with a status as start tasks are.
                this.taskManager.acknowledgeTask(token);
                break;
            }
            case 1004: {
                if (LOG.isInfoEnabled()) { LOG.info(": Got cached data..."); }
                
                // Only tokens built by createCacheRequest are accepted. Any other token throws
                // before the task is acknowledged.
                if (!(token instanceof CachedDataToken)) {
                    throw new IllegalArgumentException("token of " + CachedDataToken.class.getSimpleName() + " class required");
                }
                
                StatusMessage responseMessage; 
                try { 
                    response = (IntKeyedMap) ObjectSerializer.deserialize(buffer);      
                    
                    responseMessage = new StatusMessage(response);
                }
                catch (Throwable t) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(": Unable to decode control message: " + t.getMessage());
                    }
                    TaskStatus status = TaskStatus.FAILED;
                    taskManager.finishTask(token, status);
                    break;
                }
                
                // On success, the decoded content goes to the cache together with its token. On
                // error, the engine is told directly and no status goes through the cache.
                if (responseMessage.getRecipient() == null || ErrorCode.ERROR_0.equals(responseMessage.getRecipient().getCode())) {
                    if (statusListener != null) {
                        statusListener.setValue(responseMessage, token);
                    }
                }
                else {
                    // Passes FAILED's position in the enum (2) as a byte, so reordering PollStatus
                    // changes the value sent.
                    OCEngine.subscriptionStatusChanged(responseMessage.toHashMap(), (byte) PollStatus.FAILED.ordinal(), 0, false);
                    if (LOG.isErrorEnabled()) {
                        LOG.error(": Error delivering cached data: " + responseMessage.getRecipient());
                    }
                }
                // Acknowledged in both the success and error cases; only a decode failure finishes
                // the task as FAILED.
                this.taskManager.acknowledgeTask(token);
                break;
            }
            case 1008: {
                if (LOG.isInfoEnabled()) { LOG.info(": Got flushed invalidation/stop_polling list..."); }
                
                // The payload is buffered so that one copy can be deserialized as a format check,
                // with its result discarded. A second copy is then parsed as a 1006 invalidation
                // list.
                byte[] payload;
                try {
                    payload = readAll(buffer);
                    ObjectSerializer.deserialize(new ByteArrayInputStream(payload));
                }
                catch (Throwable t) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(": Unable to decode control message: " + t.getMessage());
                    }
                    break;
                }
                // A null dest makes handleControlMessage send neither an ack nor an error reply,
                // since this list arrived as a response. If decoding above fails, the case breaks
                // out instead and returns OK.
                return handleControlMessage((short) 1006, header.getDestination().getLowByte(), null,
                        token, new ByteArrayInputStream(payload), header.getDispatchState());
            }
            case 1011: {
                if (LOG.isInfoEnabled()) { LOG.info(": Got oauth2 token refresh response..."); }

                SessionMessage tokenMessage;
                try {
                    response = (IntKeyedMap) ObjectSerializer.deserialize(buffer);
                    tokenMessage = new SessionMessage(response);
                }
                catch (Throwable t) { 
                    if (LOG.isErrorEnabled()) {
                        LOG.error(": Unable to decode control message: " + t.getMessage());
                    }
                    break;
                }

                // The content is decoded with the platform default charset, only so its length can
                // be logged.
                String dataString = null;
                byte[] content = tokenMessage.toHashMap();
                if (content != null) {
                    dataString = new String(content);
                }

                if (LOG.isInfoEnabled()) {
                    LOG.info(String.format("Received oauth2 token refresh response [error: %s\n" +
                            "accessTokenHash: %s\n , data length: %d", String.valueOf(tokenMessage.getRecipient()),
                            tokenMessage.getName(), dataString == null ? 0 : dataString.length()));
                }

                if (tokenListener != null) {
                    // no listener call is made here
                    SettingsMarker marker = tokenListener;
                }
                break;
            }
            // Unknown commands are logged and still answered with OK.
            default: {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(": Got an unexpected response type: " + cmd);
                }
                break;
            }
        }
        return Done.OK;
    }

    /**
     * Handles server-initiated commands. A non-null dest means the sender expects an answer, which
     * goes back with replyId and the token. Only 1006, an invalidation and stop-polling list, is
     * supported; any other command gets error code 28 and returns NOT_SUPPORTED. Only an
     * IOException from the reader is caught; any other exception propagates to the caller.
     */
    private Done handleControlMessage(short cmd, byte replyId, PacketAddress dest, Object resToken, InputStream buffer, int dispatchState) {
        Done err = Done.OK;
        switch (cmd) {
            case 1006: {
                List<ThNotification> notifications;
                if (LOG.isInfoEnabled()) { LOG.info(": Got invalidation/stop_polling list..."); }

                try {
                    RecordReader responseReader = new RecordReader(buffer);
                    notifications = responseReader.readRecords();
                }
                catch (IOException e) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info(": Unable to decode invalidation/stop_polling message: " + e);
                    }
                    if (dest != null) {
                        // reply with a decode error
                        transport.sendReply(replyId, resToken, false, (byte) -1);
                    }
                    err = Done.FAILED;
                    break;
                }
                
                // All statuses are dispatched before the ack is sent, so the sender is
                // acknowledged only after the whole list has been applied.
                applyInvalidations(notifications, dispatchState);

                if (dest != null) {
                    transport.sendAck(replyId, resToken);
                }
                break;
            }
            default: {
                if (LOG.isInfoEnabled()) { LOG.info(": bad request received: " + cmd); }
                if (dest != null) {
                    // reply with an unsupported command error
                    transport.sendReply(replyId, resToken, false, (byte) 28);
                }
                err = Done.NOT_SUPPORTED;
                break;
            }
        }
        return err;
    }
}
