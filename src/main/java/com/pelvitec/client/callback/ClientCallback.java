package com.pelvitec.client.callback;

import com.pelvitec.handler.StatusMessage;

/**
 * Listener for client events.
 */
public interface ClientCallback {

    boolean isRequestAllowed(int transportID);

    void onStatusChanged(StatusMessage newMessage, Object requestReference);

    void onPollQueued(Integer requestReference);

    /**
     * When no attribute stores are passed, requestAttrs is an empty array.
     */
    void onPoll(Integer requestReference, PollStatus op, AttributeStore... requestAttrs);

    void onForceLogout();

}
