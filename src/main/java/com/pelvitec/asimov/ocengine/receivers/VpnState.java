/*
 * VPN connection states; parse maps a name to its constant and, after a warning, returns UNKNOWN
 * for a name that is null or matches no constant exactly.
 */
package com.pelvitec.asimov.ocengine.receivers;

import com.pelvitec.crypto.TaggedLogger;

enum VpnState {
	CONNECTING, DISCONNECTING, CANCELLED, CONNECTED, IDLE, UNUSABLE, UNKNOWN;

	static VpnState parse(String stateString) {
		VpnState state;
		
		try {
			state = valueOf(stateString);
		} catch (Throwable e) {
			if (TaggedLogger.isWarnEnabled()) {
				AsimovVpnStateReceiver.logger.warnWithThrowable("Could not match string " + stateString + " to any VpnState value", e);
			}
			state = VpnState.UNKNOWN;
		}
		
		return state;
	}
}
