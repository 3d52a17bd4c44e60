/*
 * Connects the server's configuration messages to the registered appliers and to the task queue.
 * The constructor registers this object with the transport under service 297, for commands 1 and
 * 8. onDataReceived sorts server-pushed packets by command id: 1 carries config deltas, 4 a schema
 * update, 8 a status that queues a reconnect, and 5 a major schema change. Each of these is
 * answered with an ack or an error reply, except 8. requestFullResync queues a
 * GetConfigurationTask, buildRequest later serializes and sends it as command 3, and
 * onResponseReceived decodes command 6 and acknowledges the task by its token. Appliers should be
 * added before messages arrive: with none registered, command 1 gets an error reply while command
 * 4 is acked.
 */
package com.pelvitec.config.handler;

import com.pelvitec.config.ConfigStatus;
import com.pelvitec.config.DataUpdatedSequence;
import com.pelvitec.config.DataUpdatedText;
import com.pelvitec.config.FullResyncRequest;
import com.pelvitec.config.FullResyncResponse;
import com.pelvitec.config.applier.ConfigurationApplier;
import com.pelvitec.client.connection.ConnectionEvent;
import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.client.core.ClientEngine;
import com.pelvitec.client.core.ClientState;
import com.pelvitec.client.core.task.GetConfigurationTask;
import com.pelvitec.client.core.task.OpenConnectionTask;
import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.client.core.task.TaskManager;
import com.pelvitec.client.core.task.TaskStatus;
import com.pelvitec.client.core.task.TaskType;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.io.MultiplexTransport;
import com.pelvitec.io.PacketAddress;
import com.pelvitec.io.PacketListener;
import com.pelvitec.io.StreamFactory;
import com.pelvitec.io.TransportHeader;
import com.pelvitec.util.Done;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ObjectSerializer;
import com.pelvitec.util.ServiceError;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The configuration component that deals with applying the
 * schema and config to the OCEngine.
 * 
 */
public class ConfigurationTaskHandler implements ConfigurationHandler,
                                            StreamFactory, PacketListener
{
    private static final TaggedLogger LOG = TaggedLogger
            .getInstance(ConfigurationTaskHandler.class);
    
    /**
     * Receives the open-connection and get-configuration tasks; it is also used to cancel pending
     * open-connection tasks and to acknowledge the resync task by token.
     */
    private final TaskManager taskQueue;
    /**
     * Used only by buildRequest's OPEN_CONNECTION branch, to disconnect and reconnect.
     */
    private final ConnectionManager clientContext;
    private final MultiplexTransport transport;
    private final PacketAddress buffer;
    /**
     * Always 0; passed as the first argument of every full resync sendRequest.
     */
    private final byte responseFlags;
    /**
     * A copy-on-write list, so addApplier can run while a handler is looping over the appliers;
     * each loop works on the snapshot taken when it started.
     */
    private final List<ConfigurationApplier> appliers = new CopyOnWriteArrayList<ConfigurationApplier>();

    /**
     * Creates the configuration handler.
     * 
     * @param transport The I/O.
     * @param taskQueue The task queue.
     * @param clientContext The client related info.
     */
    public ConfigurationTaskHandler(MultiplexTransport transport, TaskManager taskQueue,
            ConnectionManager clientContext)
    {
        this.transport = transport;
        this.taskQueue = taskQueue;
        this.clientContext = clientContext;
        
        // A fixed destination, built once and reused for every full resync request.
        this.buffer = new PacketAddress(19, (byte) 0);
        this.responseFlags = 0;
        // The same service id 297 is used when buildRequest sends the resync request.
        transport.registerStreamFactory((short) 297, this);
        transport.registerCommand((short) 297, 1);
        transport.registerCommand((short) 297, 8);
    }
    
    /**
     * Applies the deltas versions.
     * 
     * @param configDeltaBytes The config deltas data.
     * @param versionStr The version in string representation.
     * @return if the schema update is successful for all appliers.
     */
    private boolean applySchema(byte[] configDeltaBytes, String versionStr)
    {
        // Starts true, so with no appliers the loop never runs and the method returns true, even
        // for a null version string.
        boolean result = true;
       
        for (ConfigurationApplier applier : this.appliers) {
            // The version string is re-parsed for every applier, so each gets its own array. A
            // null string or a non-numeric part makes the schema update fail.
            if (versionStr == null) {
                return false;
            }
            StringTokenizer tokenizer = new StringTokenizer(versionStr, ".");
            // The array is sized by token count, e.g. "2.10.3" gives 3 tokens and {2, 10, 3};
            // StringTokenizer skips empty segments, so "2..3" gives {2, 3}.
            int[] versions = new int[tokenizer.countTokens()];
            
            int i = 0;
            while (tokenizer.hasMoreElements()) {
                String versionStr0 = (String) tokenizer.nextElement();
                try {
                    versions[i] = Integer.parseInt(versionStr0);
                } catch (NumberFormatException e) {
                    if (TaggedLogger.isWarnEnabled()) {
                        LOG.warn("Invalid schema version: " + versionStr);
                    }
                    // The string is the same on every pass, so a bad part fails on the first
                    // applier, before any applier has been called.
                    return false;
                }
                i++;
            }
            
            int result0 = applier.updateConfigurationSchema(configDeltaBytes, versions);
            // A failure does not stop the loop: if the appliers return 0, 3 and 0, all three are
            // called and the result is false.
            result = result && (result0 == 0);
            if (result0 != 0) {
                if (TaggedLogger.isWarnEnabled()) {
                    LOG.warn("Configuration schema application ended with an error " + result0);
                }
            }
        }

        return result;
    }

    /**
     * Notifies of a major schema change.
     * 
     * @return always true.
     */
    private boolean notifyMajorSchemaChange()
    {
        // Calls every applier in the order they were added; the caller ignores the constant return
        // value.
        for (ConfigurationApplier applier : this.appliers) {
            applier.majorSchemaChange();
        }

        return true;
    }
    
    // ///////////////////////////////////////////////////////////////
    // Imlements the send implementation interface
    
    @Override
    public final Done onDataReceived(Object token, TransportHeader header, final short serviceId,
            short cmdId, InputStream payload)
    {
        if (TaggedLogger.isInfoEnabled()) 
        {
            LOG.info(String.format(
                ": Data packet received. command id: %d, opcode: %d token: %s",
                cmdId, header.getOpcode(), token));
        }
        
        Done result;
        // In client-only mode every command id, known or not, returns OK with no reply and no
        // applier call.
        if (ClientEngine.clientOnly)
        {
            LOG.info("ignore dataReceived since it's client only");
            result = Done.OK;
        }
        else {
            // This connection id is used for every ack and reply sent below.
            final byte connectionId = header.getDestination().getLowByte();
            
            switch (cmdId) {
            case 1:
                try {
                    DataUpdatedSequence msg =
                        new DataUpdatedSequence(
                        (IntKeyedMap) ObjectSerializer.deserialize(payload));
                    
                    if (TaggedLogger.isInfoEnabled()) 
                    {
                        LOG.info(String.format(
                        ": Configuration received. sequence number : %d", msg.getSequenceNumber()));
                    }
                    
                    // If the message has no sequence number, getSequenceNumber supplies a default
                    // of 1.
                    int version = msg.getSequenceNumber();
                    byte[] configDeltaBytes = msg.toHashMap();
                    
                    // Starts false when no applier is registered, so a delta with nobody to apply
                    // it gets error reply 0x50 and FAILED.
                    boolean result0 = (!appliers.isEmpty()) ? true : false;
                    for (ConfigurationApplier applier : this.appliers) {
                        int result1 = applier.loadConfigurationDeltas(version, configDeltaBytes);
                        
                        if (result1 != 0) {
                            if (TaggedLogger.isWarnEnabled()) {
                                LOG.warn("Configuration application ended with an error : " + result1);
                            }
                        }
                        // Every applier still receives the delta after an earlier one fails; only
                        // the combined outcome decides between ack and error reply.
                        result0 = result0 && (result1 == 0);
                    }
                    
                    if (result0) {
                        header.getSource();
                        transport.sendAck(connectionId, token);
                        // The result is OK no matter what sendAck returns, whereas case 4 returns
                        // the value from sendAck.
                        result = Done.OK;
                    } else {
                        header.getSource();
                        transport.sendReply(connectionId, token, false, (byte) 0x50);
                        result = Done.FAILED;
                    }
                    
                } catch (IOException e) {
                    if (TaggedLogger.isErrorEnabled()) 
                    {
                        LOG.errorWithThrowable("Decoding the recevied data failed.", e);
                    }
                    
                    header.getSource();
                    // On a decode failure, no applier is called and the result is whatever
                    // sendReply returns.
                    result = transport.sendReply(connectionId, token, false, (byte) 0x50);
                }
                break;
                
            case 4:
                try {
                    DataUpdatedText msg =
                        new DataUpdatedText(
                        (IntKeyedMap) ObjectSerializer.deserialize(payload));

                    // A missing or non-numeric version makes applySchema return false, so an
                    // error status is sent.
                    if (applySchema(msg.toHashMap(), msg.getUpdatedText())) {
                        // This path is also taken when no applier is registered, because
                        // applySchema then returns true.
                        header.getSource();
                        result = transport.sendAck(connectionId, token);
                    } else {
                        header.getSource();
                        result = transport.sendReply(connectionId, token, false, (byte) 0x51);
                    }
                    
                } catch (IOException e) {
                    if (TaggedLogger.isWarnEnabled()) 
                    {
                        LOG.warn("Decoding the recevied data failed.", e);
                    }

                    header.getSource();
                    result = transport.sendReply(connectionId, token, false, (byte) 0x51);
                }
                break;

            case 8:
                try {
                    ConfigStatus msg = new ConfigStatus(
                            (IntKeyedMap) ObjectSerializer.deserialize(payload));
                    
                    boolean forceReconnect = false;
                    // The reconnect flag defaults to 0 when absent, so only an explicit value of 1
                    // forces a reconnect.
                    if (msg.toHashMap().intValue() == 1) {
                        forceReconnect = true;
                    }
                    
                    Integer token0 = ClientEngine.nextId();
                    // The task gets a fresh token and this handler as both listeners;
                    // buildRequest's OPEN_CONNECTION branch is the code in this class for this
                    // task type.
                    OpenConnectionTask openTask = new OpenConnectionTask();
                    openTask.setToken(token0);
                    openTask.setResponseListener(this);
                    openTask.setListener(this);
                    
                    // Special case: clean any queued (pending) OPEN_CONNECTION tasks
                    // to avoid more than one connect per change
                    if (forceReconnect) {
                        taskQueue.cancelSingletonTask(TaskType.OPEN_CONNECTION, TaskStatus.FAILED);   
                        openTask.setRadioUp(true);
                    }

                    // Without a forced reconnect, the task is queued next to any pending
                    // OPEN_CONNECTION task, and radio-up is left unset.
                    taskQueue.submitTask(openTask);
                    
                    // Success sends no ack for the status message, unlike cases 1, 4 and 5.
                    result = Done.OK;
                } catch (IOException e) {
                    if (TaggedLogger.isErrorEnabled()) {
                        LOG.errorWithThrowable("Decoding the recevied data failed." , e);
                    }

                    header.getSource();
                    result = transport.sendReply(connectionId, token, false, (byte) 0x50);
                }
                break;

            case 5:
                if (TaggedLogger.isInfoEnabled()) 
                {
                    LOG.info("Server has new Major version of schema");
                }
                
                // This command has no payload to decode; all appliers are told, and an ack is
                // always sent.
                notifyMajorSchemaChange();
                header.getSource();
                result = transport.sendAck(connectionId, token);
                break;
            default:
                // The remaining command ids are left for other listeners.
                result = Done.NOT_HANDLED;
            }
        }

        return result;
    }

    @Override
    public final Done onRequestReceived(Object token, TransportHeader header, short serviceId, short cmdId,
            InputStream payload)
    {
        // This handler never takes requests; all its inbound traffic comes through onDataReceived
        // and onResponseReceived.
        return Done.NOT_HANDLED;
    }

    @Override
    public final void deliver(PacketAddress addr, Object token, byte reason)
    {
        if (TaggedLogger.isWarnEnabled()) 
        {
            LOG.warn("[sendFailed] token: " + token + ",  reason: "+ reason);
        }
    }

    @Override
    public final void deliver(PacketAddress addr, Object token)
    {
        if (TaggedLogger.isTraceEnabled()) 
        {
            LOG.trace("[sendSucceeded] token: " + token);
        }
        
        // Only the success callback clears the configuration-update state in ClientState; the
        // failure and timeout callbacks just log.
        ClientState.clearConfigurationUpdate();
    }

    @Override
    public final void fail(PacketAddress addr, Object token)
    {
        if (TaggedLogger.isWarnEnabled()) 
        {
            LOG.warn("[sendTimedOut] token: " + token);
        }
    }

    // ///////////////////////////////////////////////////////////////
    // Imlements the configuration handler interface
    
    @Override
    public final Done buildRequest(QueuedTask queuedTask,
            PacketListener responseListener)
    {
        if (queuedTask == null) {
            // A null task is rejected before its type is read.
            throw new IllegalArgumentException("task cannot null");
        }
        
        Done result = Done.FAILED;
        switch (queuedTask.getType()) {
        case OPEN_CONNECTION:
            // An existing connection is dropped with RECONNECT_FORCED before resetAndConnect, and
            // OK is returned without waiting for the connection.
            if (clientContext.isConnected()) {
                clientContext.disconnect(ConnectionEvent.RECONNECT_FORCED);
            }
            
            clientContext.resetAndConnect();
            result = Done.OK;
            break;
        case GET_CONFIGURATION:
            // The type alone is not enough; the object must also be a GetConfigurationTask.
            if (!(queuedTask instanceof GetConfigurationTask))
            {
                throw new IllegalArgumentException(
                        GetConfigurationTask.class.getSimpleName() 
                        + " required");
            }
            
            FullResyncRequest request = new FullResyncRequest();
            try {
                // If serialization throws, the error is logged and the send below still goes ahead
                // with whatever getData returns.
                queuedTask.setData(ObjectSerializer
                        .serialize(request));
            } catch (Exception e) {
                if (TaggedLogger.isErrorEnabled()) 
                {
                    LOG.errorWithThrowable("Error marshalling get configuration request message: ", e);
                }
            }
       
            // The request goes out on service 297, command 3, to the fixed address, and the result
            // is whatever sendRequest returns.
            result = transport.sendRequest(responseFlags, buffer,
                    (short) 297, (short) 3,
                    queuedTask.getData(),
                    responseListener,
                    queuedTask.getToken(), queuedTask
                            .getRadioAware());
            break;
        default:
            // Any task type other than the two above throws.
            throw new IllegalArgumentException("Can't send task, illegal type: "
                    + queuedTask.getType());
        }
       
        return result;
    }
    
    @Override
    public final void addApplier(ConfigurationApplier applier)
    {
        // Duplicates are kept, so an applier added twice is called twice for each message.
        this.appliers.add(applier);
    }

    @Override
    public final void onTaskDone(QueuedTask task)
    {
        if (TaggedLogger.isTraceEnabled()) 
        {
            LOG.trace("ackTask " + task);
        }
    }

    @Override
    public final void onTaskRetry(QueuedTask task)
    {
        if (TaggedLogger.isTraceEnabled()) 
        {
            LOG.trace("resetTask " + task);
        }
    }

    @Override
    public final void requestFullResync()
    {
        if (TaggedLogger.isTraceEnabled()) 
        {
            LOG.trace("Configuration full resync request");
        }
        
        Integer token = ClientEngine.nextId();
        GetConfigurationTask task = new GetConfigurationTask();
        task.setToken(token);
        task.setResponseListener(this);
        task.setListener(this);
        
        // This only queues the task; the FullResyncRequest payload is built later, in
        // buildRequest's GET_CONFIGURATION branch.
        taskQueue.submitTask(task);
    }

    @Override
    public final Done onResponseReceived(Object token, TransportHeader header, short serviceId, short cmdId,
            InputStream payload)
    {
        if (TaggedLogger.isInfoEnabled()) 
        {
            LOG.info(String
                    .format(
                            ": Response received. command id: %d, opcode: %d token: %s",
                            cmdId, header.getOpcode(), token));
        }

        header.getDestination().getLowByte();
        // Every command id except 6 leaves this as NOT_HANDLED.
        Done result = Done.NOT_HANDLED;
        
        switch (cmdId)
        {
        case 6:
            try {
                FullResyncResponse msg =
                    new FullResyncResponse((IntKeyedMap) ObjectSerializer.deserialize(payload));
                
                ServiceError status = msg.toHashMap();
                
                if (TaggedLogger.isDebugEnabled()) 
                {
                    LOG.debug(String.format("Response 'full resync' received. status: %s", status));
                }
                
                // The task is acknowledged before the status is checked, so an error status still
                // completes it; a failed acknowledgement is only logged.
                if (!taskQueue.acknowledgeTask(token)) {
                    if (TaggedLogger.isErrorEnabled()) {
                        LOG.error(String.format("Failed to ACK the task, token: %s", token));
                    }
                }

                // A missing status counts as success, as does a code equal to ERROR_0; any other
                // status supplies its own result.
                if (status == null || ErrorCode.ERROR_0.equals(status.getCode()))
                {
                    result = Done.OK;
                } else {
                    if (TaggedLogger.isErrorEnabled()) 
                    {
                        LOG.error("Error in full resync response");
                    }

                    result = status.getResult();
                }
            } catch (IOException e) {
                if (TaggedLogger.isErrorEnabled()) 
                {
                    LOG.errorWithThrowable("Decoding the recevied data failed.", e);
                }

                // The acknowledgement comes after deserialization, so on a decode failure the task
                // stays unacknowledged and FAILED is returned.
                result = Done.FAILED;
            }

            break;
        }

        return result;
    }
}
