/*
 * Queues JSON POST requests and sends them from one background handler thread, retrying the ones
 * that fail. post() may be called from any thread. It only wraps the address and body in a
 * PendingPost and sends a POST_DATA message. PostDataHandler then calls addPending and batchPost
 * on its own looper, so the pending list is touched only there. A post stays queued until it gets
 * HTTP 200 or runs out of retries. Leftover posts are resent one minute later, or as soon as a
 * connectivity broadcast reports a connected network.
 */
package com.pelvitec.vpnui.remoteservice;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.HandlerThread;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class DataPoster {
    
    public static int STATUS_SENT = 0;
    public static int STATUS_DROPPED = 1;
    
    static final TaggedLogger LOG = TaggedLogger.getInstance(DataPoster.class);
    
    /**
     * Checked before attempts is incremented, so a post is dropped at its sixth failed send, when
     * attempts goes from 5 to 6.
     */
    private final int MAX_RETRIES = 5;
    /**
     * 60,000 ms, one minute between retry rounds.
     */
    private final long RETRY_DELAY_MS = 1 * 60 * 1000;
    /**
     * Read and changed only from handler-thread code (addPending, batchPost), with no locking.
     */
    final List<PendingPost> pending = new ArrayList<PendingPost>();
    private static DataPoster instance;
    
    PostDataHandler handler;
    
    /**
     * Lazily creates the singleton under the class lock; the first call starts the worker thread
     * and registers the connectivity receiver.
     */
    public static DataPoster getInstance() {
        synchronized (DataPoster.class) {
            if (instance == null) {
                instance = new DataPoster();
            }
            return instance;
        }
    }
    
    private DataPoster() {
        final HandlerThread handlerThread = SystemUtils.startHandlerThread("PostDataService");
        // Messages to this handler run one at a time on the new thread, which serialises all queue
        // work.
        handler = new PostDataHandler(this, handlerThread.getLooper(), LOG);
        // Pending posts are retried as soon as a network connects.
        AppContext.appContext.registerReceiver(new PostDataReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Sends each pending post in turn, blocking the handler thread for every request. It then
     * keeps only the posts not marked done and schedules a retry if any remain.
     */
    void batchPost() {
        if(TaggedLogger.isFineTraceEnabled()) {
            LOG.fineTrace("batchPost()");
        }
        
        // Returning here means an empty queue never schedules a retry.
        if (pending.size() == 0)  {
            if(TaggedLogger.isFineTraceEnabled()) {
                LOG.fineTrace("mWaitingPostData is empty");
            }
            return;
        }

        for (PendingPost post : pending) {
            
            String address = (String) post.args[0];
            RequestBody body = (RequestBody) post.args[1];
            
            if(TaggedLogger.isFineTraceEnabled()) {
                LOG.fineTrace("postImpl begin");
            }

            // A new client is made for each post and closed in finally, whether the send succeeds
            // or throws.
            AndroidHttpClient client = null;
            try {
                client = AndroidHttpClient.newInstance("default");
                final HttpPost request = new HttpPost(address);
                request.setHeader("Content-type", "application/json");
                request.setEntity(new StringEntity(body.getBody()));

                if (TaggedLogger.isFineTraceEnabled()) {
                    LOG.fineTrace("sendRequest, request: " + request);
                }

                final HttpResponse response = client.execute(request);

                if (TaggedLogger.isFineTraceEnabled()) {
                    LOG.fineTrace("sendRequest, response: " + response);
                }

                // Only status 200 counts as delivered; any other code, including other 2xx codes,
                // is treated as a failure.
                final boolean ok = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;

                if (ok) {
                    if(TaggedLogger.isFineTraceEnabled()) {
                        LOG.fineTrace("postImpl success");
                    }
                    post.done = true;
                } else {
                    // A failed send leaves done false, so the post stays queued until its retries
                    // are used up.
                    if(post.attempts >= MAX_RETRIES) {
                        if(TaggedLogger.isFineTraceEnabled()) {
                            LOG.fineTrace("postImpl fail");
                        }
                        post.done = true;
                    }
                }
            } catch (Exception e) {
                // Any exception while building or executing the request is handled like a non-200
                // response.
                if(TaggedLogger.isErrorEnabled()) {
                    LOG.errorFromThrowable(e);
                }
                if(post.attempts >= MAX_RETRIES) {
                    post.done = true;
                }
            } finally {
                // Incremented after the retry check, whatever the outcome.
                ++post.attempts;
                if (client != null) {
                    client.close();
                }
            }
            if(TaggedLogger.isFineTraceEnabled()) {
                LOG.fineTrace("postImpl end");
            }
        }
        
        // Rebuilds the queue from a snapshot, dropping every post marked done and keeping the
        // others in order.
        final List<PendingPost> copy = new ArrayList<PendingPost>(pending);
        pending.clear();
        for (PendingPost post : copy) {
            if (!post.done) {
                pending.add(post);
            }
        }
        
        if (pending.size() != 0) {
            if(TaggedLogger.isFineTraceEnabled()) {
                LOG.fineTrace("mWaitingPostData is not empty, schedule next post");
            }
            // RETRY_POST handling sends without checking connectivity, so a round made while
            // offline just uses up attempts.
            handler.sendEmptyMessageAfter(PostDataHandler.RETRY_POST, RETRY_DELAY_MS);
        }
    }

    /**
     * Skips a post that is already queued as the same object; post() always builds a new
     * PendingPost, so two posts with equal content are both queued.
     */
    void addPending(PendingPost post) {
        for (PendingPost p : pending) {
            if (post == p) {
                return;
            }
        }
        pending.add(post);
    }

    /**
     * False when there is no active network or the active one is not yet connected.
     */
    static boolean isNetworkConnected() {
    	final ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.appContext
    										.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnected();
    }
    
    /**
     * Returns at once; the post is queued and sent later on the handler thread, and the callback
     * is only stored on the PendingPost.
     */
    public final void post(final String address, final RequestBody body, final FeedbackCallback callback) {

        final PendingPost post = new PendingPost();
        post.callback = callback;
        post.args = new Object[] { address, body };
    
        handler.obtainMessageWithObject(PostDataHandler.POST_DATA, post).sendToTarget();

    }
    
    /**
     * Runs for every connectivity broadcast: disconnect events send nothing, and connect events
     * trigger an immediate send round.
     */
    public final void onConnectivityChanged() {
        if(TaggedLogger.isFineTraceEnabled()) {
            LOG.fineTrace("onConnectivityEvent()");
        }
        
        if(isNetworkConnected()) {
            handler.sendEmptyMessage(PostDataHandler.NETWORK_CONNECTED);
        }
    }

}
