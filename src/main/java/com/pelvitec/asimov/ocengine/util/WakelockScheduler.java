/*
 * Delays engine wakelock tasks by type on a dedicated handler thread owned by a lazily created
 * singleton. schedule queues a message whose what field is the type, so scheduling a type twice
 * queues two runs. cancel removes every pending message of that type but not a task that is
 * already running.
 */
package com.pelvitec.asimov.ocengine.util;

import android.os.Handler;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.SystemUtils;

public class WakelockScheduler {
	final static TaggedLogger logger = TaggedLogger.getInstance(WakelockScheduler.class);

	private static volatile WakelockScheduler instance = null;
	private Handler handler;
	
	private WakelockScheduler() {
		handler = new WakelockHandler(this, SystemUtils.startHandlerThread("WakelockScheduler").getLooper());
	}
	
	public static WakelockScheduler getInstance() {
		if (instance == null) {
			synchronized (WakelockScheduler.class) {
				if (instance == null) {
					instance = new WakelockScheduler();
					if (TaggedLogger.isDebugEnabled()) {
						logger.debug("::createInstance() Instance created");
					}
				}
			}
		}
		
		return instance;
	}
	
	public final void cancel(int type) {
		handler.removeMessages(type);
	}
	
	public final void schedule(int type, int milliseconds) {
		handler.sendEmptyMessageDelayed(type, milliseconds);
	}
}
