/*
 * Lists the status values reported for a subscription, each with a one-letter code and a
 * description. toString returns the code, so a status concatenated into a string shows as that
 * letter, and UNDEFINED shows as nothing.
 */
package com.pelvitec.client.callback;

/**
 * Declaration order matters: PollManager sends FAILED's ordinal to the engine.
 */
public enum PollStatus {
    PENDING("X", "Polling request sent"),
    POLLING("P", "Polling"),
    FAILED("F", "Poll request failed"),
    TIMED_OUT("T", "Poll request timed out"),
    DELETE_PENDING("x", "Cancel polling request sent"),
    INVALIDATED_W_CACHE("C", "Subscription invalidated with cache"),
    INVALIDATED_WO_CACHE("I", "Subscription invalidated without cache"), 
    DELETED("D", "Subscription removed on the server"),
    UNDEFINED("", "No status");
    
    private String code;
    private String description;
    
    PollStatus(String s, String d) {
        this.code = s;
        this.description = d;
    }
    
    public final String getCode () {
        return code;
    }
    
    public final String getDescription () {
        return description;
    }
    
    @Override
    public final String toString() {
        return code;
    }
}
