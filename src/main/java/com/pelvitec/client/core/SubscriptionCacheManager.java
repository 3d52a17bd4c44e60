package com.pelvitec.client.core;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.client.callback.AttributeStore;
import com.pelvitec.client.callback.ClientCallback;
import com.pelvitec.client.callback.PollManager;
import com.pelvitec.client.callback.PollStatus;
import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.client.core.task.TaskManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.handler.StatusMessage;
import com.pelvitec.io.CachedDataToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SubscriptionCacheManager implements ClientCallback {

    /** The logger. */
    static final TaggedLogger log = TaggedLogger.getInstance(SubscriptionCacheManager.class);
    
    private HashMap<Integer, SubscriptionCacheFile> subscriptions = new HashMap<Integer, SubscriptionCacheFile>();

    /** The task sender */
    private final TaskManager sender;
    private final PollManager subscriptionService;

    public SubscriptionCacheManager(TaskManager sender, PollManager subscriptionService) {
        this.sender = sender;
        this.subscriptionService = subscriptionService;
    }

    private static void writeCacheChunk(SubscriptionCacheFile subscription, byte[] chunk)
            throws IOException, BadPaddingException, IllegalBlockSizeException {
        int chunkLength = chunk.length;
        if (subscription.isEncrypted()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            ByteBuffer buff = ByteBuffer.wrap(chunk);
            
            byte[] encodedPart = new byte[8192];
            while( buff.remaining() > encodedPart.length){
                buff.get(encodedPart);
                baos.write(decryptChunk(encodedPart, subscription));
            }

            // if we have remaining bytes do them .. this is the usual case
            if (buff.remaining() > 0) {
                encodedPart = new byte[buff.remaining()];
                buff.get(encodedPart);
                baos.write(decryptChunk(encodedPart, subscription));
            }
            
           chunk  = baos.toByteArray();
        } 

        File fileHandle = new File(subscription.fileName);
        File dir = fileHandle.getParentFile();
        if(dir != null) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        
        FileOutputStream fos = new FileOutputStream(fileHandle, subscription.savedChunks != 0);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bos.write(chunk);
        bos.flush();
        bos.close();

        subscription.savedBytes += chunkLength;
        subscription.savedChunks++;
    }

    private static byte[] decryptChunk(byte[] chunk, SubscriptionCacheFile subscription)
            throws BadPaddingException, IllegalBlockSizeException {
        byte[] decoded = null;

        synchronized (subscription) {                
            decoded = subscription.cipher.doFinal(chunk);
        }
        
        return decoded;
    }

    private synchronized Object[] notifyStatusChanged(Integer id, PollStatus status, int size,
            boolean isInterface) {
        return OCEngine.subscriptionStatusChanged(id, (byte)status.ordinal(), size, isInterface);
    }

    private boolean removeSubscription(Integer id) {
        if (TaggedLogger.isDebugEnabled()) {
            log.debug("[removeSubscription] id: " + id);
        }
        boolean removed = false;
        synchronized (subscriptions) {
            SubscriptionCacheFile subscription = subscriptions.remove(id);
            if (subscription != null) {
                removed = true;
            }
        }
        return removed;
    }
    
    @Override
    public final void clear() { 
        if(TaggedLogger.isTraceEnabled()) {
            log.trace("[connectFailed]");
        }
        
        synchronized (subscriptions) {
            for(Iterator<Integer> iter = subscriptions.keySet().iterator(); iter.hasNext();) {
                Integer id = iter.next();
                SubscriptionCacheFile subscription = subscriptions.get(id);
                if (subscription == null) {
                    if(TaggedLogger.isWarnEnabled()) {
                        log.warn("No subscription entry with key: " + id);
                    }
                    continue;
                }

                // fail cache downloads that are still in progress
                if (subscription.subscription instanceof CachedDataToken) {
                    if (TaggedLogger.isTraceEnabled()) {
                        log.trace("Removing subscription with id: " + id);
                    }
                    iter.remove();
                    notifyStatusChanged(id, PollStatus.FAILED, 0, false);
                    sender.acknowledgeTask(subscription.subscription);
                }
            }
        }
      
    }

    /**
     * Stores a received chunk of subscription cache and requests the next one.
     * 
     * @param message The received cache message.
     * @param token The token of the request.
     */
    @Override
    public final synchronized void setValue(StatusMessage message, Object token) {
        int id = 0;
        try {
            id = message.toHashMap();
            byte[] chunk = message.getBody();

            if (TaggedLogger.isFineTraceEnabled()) {
                log.fineTrace("subscription cache received. subscription: " + id + " length: "
                        + chunk.length);
            }

            SubscriptionCacheFile subscription;
            synchronized (subscriptions) {
                subscription = subscriptions.get(id);
            }
            if (subscription == null) {
                if (TaggedLogger.isWarnEnabled()) {
                    log.warn("No subscription entry with id: " + id);
                }
                return;
            }

            if (token != subscription.subscription) {
                if (TaggedLogger.isFineTraceEnabled()) {
                    log.fineTrace("subscription cache ignored. subscription: " + id
                            + " obsolate token: " + token);
                }
                return;
            }

            writeCacheChunk(subscription, chunk);

            if (subscription.isComplete()) {
                if (TaggedLogger.isFineTraceEnabled()) {
                    log.fineTrace("subscription cache file saved. subscription: " + id
                            + " file name:  " + subscription.fileName);
                }

                CachedDataToken cacheToken = (CachedDataToken) token;
                OCEngine.subscriptionCacheReceived(id, cacheToken.getServerBytesIn(),
                        cacheToken.getServerBytesOut());

                // remove subscription from queue
                removeSubscription(id);
            }
            else {
                if (TaggedLogger.isFineTraceEnabled()) {
                    log.fineTrace("subscription cache chunk saved. subscription: " + id
                            + " file name:  " + subscription.fileName);
                }

                // build request for the next chunk
                QueuedTask nextTask = subscriptionService.createCacheRequest(subscription.subscriptionId,
                        subscription.savedBytes);
                CachedDataToken cacheToken = (CachedDataToken) nextTask.getToken();
                CachedDataToken currentToken = (CachedDataToken) subscription.subscription;
                cacheToken.setServerBytesIn(currentToken.getServerBytesIn());
                cacheToken.setServerBytesOut(currentToken.getServerBytesOut());

                // set new callback data
                sender.submitTask(nextTask);
                subscription.subscription = cacheToken;
            }
        } 
        catch (Exception e) {
            if (id != 0) {
                notifyStatusChanged(id, PollStatus.FAILED, 0, false);
                removeSubscription(id);
            }
            else {
                if (TaggedLogger.isErrorEnabled()) {
                    log.error("failed to receive cache for unknown subscription.");
                }
            }
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable(e.getMessage(), e);
            }
        }
    }

    /**
     * Gets called when we register a new subscription. Only logs the event.
     * 
     * @param id The id of the new subscription
     */
    @Override
    public final void select(Integer id) { 
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("subscriptionAdded(" + id + ")");
        }
    }

    @Override
    public final void dispatch(Integer id, PollStatus status, AttributeStore... obj) {
        
        Object[] fileSaveParams;
        if (TaggedLogger.isInfoEnabled()) {
            log.info("subscriptionStatusChanged(" + id + "," + status.getCode() + "("
                    + status.getDescription() + "))");
        }

        int size = 0;
        boolean isInterface = false;
        switch (status) {
            case PENDING:
                if (TaggedLogger.isWarnEnabled()) {
                    log.warn("ignore subscription pending status update.");
                }
                break;

            case INVALIDATED_W_CACHE:
                
                if (obj.length > 0) {
                    size = ((Long)obj[0].get("content_size")).intValue();
                    isInterface = ((Integer)obj[0].get("interface")).intValue() == 1 ? true
                            : false;
                }

                synchronized (subscriptions) {
                    SubscriptionCacheFile entry = subscriptions.get(id);
                    if (entry != null) {
                        if (TaggedLogger.isWarnEnabled()) {
                            log.warn("GetCachedContent for subscription: " + id + " is already pending");
                        }
                        break;
                    }
                    
                    fileSaveParams = notifyStatusChanged(id, status, size, isInterface);
                    
                    if (fileSaveParams != null && fileSaveParams.length != 0) {
                        entry = new SubscriptionCacheFile(id,fileSaveParams);
                        entry.totalChunks = (int)(size/1048576L + (size%1048576L == 0L ? 0 : 1));
                        if (TaggedLogger.isDebugEnabled()) {
                            log.debug("File (" + entry.fileName + ") for cache storage of " + size + " bytes");
                        }
                        
                        subscriptions.put(id, entry);
                    }
                    else {
                        if (TaggedLogger.isInfoEnabled()) {
                            log.info("unable to sendGetCachedContent. fileSaveParams is null");
                        }
                        break;
                    }
                    
                    if (TaggedLogger.isDebugEnabled()) {
                        log.debug("building sendGetCachedContent for subscription: " + id);
                    }
                    QueuedTask task = subscriptionService.createCacheRequest(id, 0L);
                    entry.subscription = task.getToken();
                    if (entry.immediate) {
                        if (TaggedLogger.isDebugEnabled()) {
                            log.debug("submiting task for subscription: " + id);
                        }
                        sender.submitTask(task);
                    }
                    else {
                        if (TaggedLogger.isDebugEnabled()) {
                            log.debug("postpone task for subscription: " + id);
                        }
                        entry.pendingTask = task;
                    }
                }
                break;

            case POLLING:
                notifyStatusChanged(id, status, 0, false);
                break;

            case UNDEFINED:
                notifyStatusChanged(id, status, 0, false);
                break;

            case TIMED_OUT:
                notifyStatusChanged(id, status, 0, false);
                removeSubscription(id);
                break;

            case FAILED:
                notifyStatusChanged(id, status, 0, false);
                removeSubscription(id);
                break;

            case INVALIDATED_WO_CACHE:
                if (obj.length > 0) {
                    isInterface = ((Integer)obj[0].get("interface")).intValue() == 1 ? true
                                                                                         : false;
                }
                fileSaveParams = notifyStatusChanged(id, status, 0, isInterface);
                break;

            case DELETE_PENDING:
                notifyStatusChanged(id, status, 0, false);
                if (TaggedLogger.isDebugEnabled()) {
                    log.debug("Deleting subscription.");
                }
                break;
                                                  
            case DELETED:
                notifyStatusChanged(id, status, 0, false);
                removeSubscription(id);
                break;

            default:
                // we should not be here--all possible states are covered
                if (TaggedLogger.isWarnEnabled()) {
                    log.warn("Unknown state");
                }
                break;
        }
    }

    @Override
    public final boolean isActive(int id) {
        boolean retValue = false;
        synchronized (subscriptions) {
            SubscriptionCacheFile subscription = subscriptions.get(id);
            if (subscription != null) {
                if (subscription.pendingTask != null) {
                    sender.submitTask(subscription.pendingTask);
                    retValue = true;
                }
                else {
                    if (TaggedLogger.isWarnEnabled()) {
                        log.warn("pending task for subscription id is not found: " + id);
                    }
                }
            }
            else {
                if (TaggedLogger.isWarnEnabled()) {
                    log.warn("subscription id is not found: " + id);
                }
            }
        }
        return retValue;
    }
}
