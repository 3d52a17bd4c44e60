/*
 * Runs DataPoster's queue work on its worker looper. Each message either adds a post or starts a
 * send round, and messages are handled one at a time, so addPending and batchPost never overlap.
 */
package com.pelvitec.vpnui.remoteservice;

import android.os.Looper;
import android.os.Message;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.MessageDispatcher;

final class PostDataHandler extends MessageDispatcher {
    static final int POST_DATA = 0;
    static final int NETWORK_CONNECTED = 1;
    static final int RETRY_POST = 2;

    /**
     * The poster whose queue this handler drives; set once.
     */
    final DataPoster owner;
    
    public PostDataHandler(DataPoster owner, Looper looper, TaggedLogger logger) {
        super(looper, logger);
        
        this.owner = owner;
    }
    
    @Override
    protected final String describeWhat(final int what) {
        String details = "";
        switch (what) {
            case POST_DATA : {
                details = "post data";
                break;
            }
            case NETWORK_CONNECTED : {
                details = "network_connected";
                break;
            }
            case RETRY_POST : {
                details = "retry post";
            	break;
            }
            default : {
                throw new IllegalArgumentException("Unknown what: " + what);
            }
        }
        return details;
    }
    
    @Override
    protected final void doHandle(final Message msg) {
        switch (msg.what) {
	        //Save the waiting post data and try to send them all if network is connected
	        case POST_DATA : {
	            owner.addPending((PendingPost) msg.obj);
	            // Without a network the post waits in the queue for NETWORK_CONNECTED.
	            if (DataPoster.isNetworkConnected()) {
	                owner.batchPost();
	            }
	            break;
	        }
	    	//When connected to the net, start the delayed post
	        case NETWORK_CONNECTED : {
	        	// Sends immediately, even if a RETRY_POST is already scheduled.
	        	owner.batchPost();
	            break;
	        }
	        // Unlike POST_DATA, this case makes no connectivity check before sending.
	        case RETRY_POST : {
	        	owner.batchPost();
	            break;
	        }
	        default :
	            throw new IllegalArgumentException("[doHandle] Unknown message what: " + msg.what);
        }
    }
}
