/*
 * Reports the owning receiver's screenOn flag, read when the task runs rather than when it was
 * created, to the engine, the engine service and the statistics event log, stamping the event with
 * the current wall-clock time.
 */
package com.pelvitec.asimov.ocengine.receivers;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.StatisticService;

final class ScreenStateTask implements Runnable {
	final AsimovScreenStateReceiver receiver;
	
	ScreenStateTask(AsimovScreenStateReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public final void run() {
		if (TaggedLogger.isDebugEnabled()) {
			AsimovScreenStateReceiver.LOG.debug(String.format("Screen %s", receiver.screenOn ? "ON" : "OFF"));
		}
		OCEngine.screenStateChanged(receiver.screenOn);
		OCEngineService.screenStateChanged(receiver.screenOn);
		StatisticService.getInstance().notifyEventLog(System.currentTimeMillis(), 0, receiver.screenOn);
	}
}
