package com.pelvitec.client.callback;

import com.pelvitec.handler.StatusMessage;

/**
 * Listener for client events.
 */
public interface ClientCallback {

    boolean isActive(int transportID);

    void setValue(StatusMessage newMessage, Object requestReference);

    void select(Integer requestReference);

    /**
     * When no attribute stores are passed, requestAttrs is an empty array.
     */
    void dispatch(Integer requestReference, PollStatus op, AttributeStore... requestAttrs);

    void clear();

}
