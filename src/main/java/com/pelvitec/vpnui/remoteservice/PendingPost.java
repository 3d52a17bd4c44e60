/*
 * One queued POST: args holds the address and body, plus retry state.
 */
package com.pelvitec.vpnui.remoteservice;

final class PendingPost {

    Object[] args;

    Object callback;

    boolean done = false;
    
    int attempts = 0;    
}
