/*
 * Callback that takes a VPN state and a background flag and returns an int.
 */
package com.pelvitec.asimov.ocengine;

public interface VpnStateHandler {
    public int onVpnState(int state, boolean background);
}
