/*
 * Runs scheduled wakelock tasks on the scheduler's looper. The message's what field is the task
 * type and is passed to the engine, together with dumpsys output for type 3 and an empty string
 * for every other type.
 */
package com.pelvitec.asimov.ocengine.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.crypto.TaggedLogger;

final class WakelockHandler extends Handler {
	final WakelockScheduler scheduler;
	
	public WakelockHandler(WakelockScheduler scheduler, Looper looper) {
		super(looper);
		this.scheduler = scheduler;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (TaggedLogger.isFineTraceEnabled()) {
			WakelockScheduler.logger.fineTrace("OCEngine.onWakelockTaskScheduled(), type:" + msg.what);
		}

		// Task type 3 needs the dumpsys output
		String dumpsys = "";
		if (msg.what == 3) {
			dumpsys = OCEngine.queryDumpsysCmd();
		}
		OCEngine.executeWakelockTask(msg.what, dumpsys);

	}
}
