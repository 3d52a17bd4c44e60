package com.pelvitec.util;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.crypto.TaggedLogger;

/**
 * CPU usage poller for the engine. While monitoring, it asks the engine to check the CPU usage
 * once per sample interval (in seconds). The engine switches it on and off through
 * enableCpuPolling and sets the interval through setCpuPollingInterval.
 */
public class MonitorThread extends Thread {
	private static final TaggedLogger LOG = TaggedLogger.getInstance(MonitorThread.class);
	private static final int DEFAULT_INTERVAL_SEC = 60;

	private final Object lock = new Object();
	private volatile boolean monitoring = false;
	private volatile boolean stopped = false;
	/**
	 * 0 until set; startMonitoring then takes the engine's configured interval.
	 */
	private volatile int intervalSec = 0;

	public MonitorThread() {
		super("MonitorThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!stopped) {
			synchronized (lock) {
				try {
					if (!monitoring) {
						lock.wait();
						continue;
					}
					lock.wait((intervalSec > 0 ? intervalSec : DEFAULT_INTERVAL_SEC) * 1000L);
				} catch (InterruptedException e) {
					stopped = true;
					break;
				}
			}
			if (monitoring) {
				try {
					OCEngine.checkCPUUsage();
				} catch (Throwable t) {
					if (TaggedLogger.isErrorEnabled()) {
						LOG.errorWithThrowable("checkCPUUsage failed", t);
					}
				}
			}
		}
	}

	/**
	 * Sets the sample interval in seconds; a value of 0 or below keeps the current one.
	 */
	public final void updateState(int sampleInterval) {
		if (TaggedLogger.isDebugEnabled()) {
			LOG.debug("updateState interval: " + sampleInterval);
		}
		if (sampleInterval > 0) {
			synchronized (lock) {
				intervalSec = sampleInterval;
				lock.notifyAll();
			}
		}
	}

	public final boolean isMonitoring() {
		return monitoring;
	}

	public final void startMonitoring() {
		if (intervalSec <= 0) {
			int interval = OCEngine.getCPUUsageInterval();
			if (interval > 0) {
				intervalSec = interval;
			}
		}
		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("start CPU usage monitoring every " + intervalSec + "s");
		}
		synchronized (lock) {
			monitoring = true;
			lock.notifyAll();
		}
	}

	public final void stopMonitoring() {
		if (TaggedLogger.isInfoEnabled()) {
			LOG.info("stop CPU usage monitoring");
		}
		synchronized (lock) {
			monitoring = false;
			lock.notifyAll();
		}
	}
}
