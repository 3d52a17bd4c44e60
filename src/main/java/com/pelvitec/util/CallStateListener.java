/*
 * Writes a system log event for each call-state change. The event carries the new state's name,
 * the previous state's name and how long the previous state lasted in milliseconds. Then the new
 * state and time are stored for the next report.
 */
package com.pelvitec.util;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.telemetry.SystemEventType;

@SuppressWarnings("ClassTooDeepInInheritanceTree")
final class CallStateListener {
	final TelephonyStateMonitor owner;

	private int callState;
	private long stateSince;

	CallStateListener(TelephonyStateMonitor monitor) {
		owner = monitor;
		// -1 matches no case in stateName, so the first report names the old state UNKNOWN. Its
		// interval is 0 because stateSince is still 0.
		callState = -1;
		stateSince = 0;
	}
	
	private static String stateName(int state) {
		String out;
	
		switch (state) {
		case 0:
			out = "IDLE";
			break;
		case 1:
			out = "RINGING";
			break;
		case 2:
			out = "OFFHOOK";
			break;
		default:
			out = "UNKNOWN";
			break;
		}
		
		return out;		
	} // stateName
	
    public final void reportState(int state) {
        long time = System.currentTimeMillis();
        
        String currentStateText = stateName(state);
        String oldStateText = stateName(callState);
     
        long interval = 0;
        
        if (stateSince > 0) {
            interval = time - stateSince;       
        }

    	OCEngine.reportZ7SystemLog(SystemEventType.CALL_STATE.getCode(), currentStateText, oldStateText, String.valueOf(interval));

    	callState = state;
        stateSince = time;
    	
    }
}
