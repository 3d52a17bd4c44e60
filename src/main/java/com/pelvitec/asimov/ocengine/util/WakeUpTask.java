/*
 * Posted by WakeUpTimer onto its handler thread when the alarm fires, and calls the engine's
 * wake-up hook.
 */
package com.pelvitec.asimov.ocengine.util;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.crypto.TaggedLogger;

final class WakeUpTask implements Runnable {
	final WakeUpTimer timer;
	
	WakeUpTask(WakeUpTimer timer) {
		this.timer = timer;
	}
	
	@Override
	public final void run() {
		if (TaggedLogger.isFineTraceEnabled()) {
			WakeUpTimer.logger.fineTrace("OCEngine.onWakeUp()");
		}
		
		OCEngine.onWakeUp();
	}
}
