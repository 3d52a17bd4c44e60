/*
 * Tracks VPN state changes announced by broadcast, where each intent carries a serializable
 * connection state and a profile name in its extras. The state's string form is parsed into
 * VpnState and compared with the last state this receiver saw. Only a real change is stored and
 * logged, with an extra message for CONNECTED and for IDLE.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.pelvitec.crypto.TaggedLogger;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Receiver for broadcast intent.vpn.connectivity, which is sent from vpn provider to
 * app, containing notifications about the current state of the VPN.
 * 
 */
public class AsimovVpnStateReceiver extends BroadcastReceiver {
	final static TaggedLogger logger = TaggedLogger.getInstance(AsimovVpnStateReceiver.class);
    
    private static Method prepareMethod = null;
    private static Method protectMethod = null;
    
    private static Class<?> vpnServiceClass = null;
    private static Class<?> interfaceClass = null;
    private static Method startMethod = null;
    private static Method stopMethod = null;
    private static Method statusMethod = null;

    private static final String profilesDir = Environment.getDataDirectory().getPath() + "/misc/vpn/profiles/";
    
	/**
	 * Last state seen by this receiver instance; it is null until the first broadcast, which sets
	 * it to IDLE before comparing.
	 */
	private VpnState state = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (logger.isDebugEnabled()) {
			logger.debug("VPN State Changed");
		}
		if (state == null) {
			state = VpnState.IDLE;
		}
		
		Bundle data = intent.getExtras();
		
		Serializable st = data.getSerializable("connection_state");
		String profileName = data.getString("profile_name");
		
		if (logger.isDebugEnabled()) {
			logger.debug("Received vpn.connectivity intent, oldState=" + state + ", newState=" + st + ", profileName=" + profileName);
		}
		
		// Parsing goes through the string form, so any value whose toString names a constant maps
		// to that constant and any other becomes UNKNOWN.
		VpnState newState = VpnState.parse(st.toString());
		if (newState != state) {
			state = newState;
			if (state == VpnState.CONNECTED) {
				if (logger.isDebugEnabled()) {
					logger.debug("VPN " + profileName + " connected.");
				}
			}
			else if (state == VpnState.IDLE) {
				if (logger.isDebugEnabled()) {
					logger.debug("VPN " + profileName + " disconnected.");
				}
			}
		}
	}
}
