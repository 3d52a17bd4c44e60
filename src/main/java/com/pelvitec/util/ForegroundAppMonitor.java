package com.pelvitec.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Handler;

import com.pelvitec.crypto.TaggedLogger;

import java.util.List;

/**
 * Follows which application is in the foreground while the screen is on. start() begins polling
 * on its own thread, setMonitoring pauses it while the screen is off, and stopPolling ends it.
 */
public class ForegroundAppMonitor {
	private static final TaggedLogger LOG = TaggedLogger.getInstance(ForegroundAppMonitor.class);
	private static final long POLL_INTERVAL_MS = 5000L;

	private final Context context;
	private Handler handler;
	private volatile boolean monitoring = true;
	private volatile String foregroundApp;

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			poll();
			if (monitoring && handler != null) {
				handler.postDelayed(this, POLL_INTERVAL_MS);
			}
		}
	};

	public ForegroundAppMonitor(Context context) {
		this.context = context;
	}

	public final synchronized void start() {
		if (handler == null) {
			handler = new Handler(SystemUtils.startHandlerThread("ForegroundAppMonitor").getLooper());
			if (monitoring) {
				handler.post(pollTask);
			}
		}
	}

	/**
	 * Polling runs only while the screen is on.
	 */
	public final synchronized void setMonitoring(boolean screenOn) {
		if (screenOn == monitoring) {
			return;
		}
		monitoring = screenOn;
		if (handler != null) {
			handler.removeCallbacks(pollTask);
			if (screenOn) {
				handler.post(pollTask);
			}
		}
	}

	public final synchronized void stopPolling() {
		monitoring = false;
		if (handler != null) {
			handler.removeCallbacks(pollTask);
			handler.getLooper().quit();
			handler = null;
		}
	}

	private void poll() {
		String current = null;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> procInfos = am == null ? null : am.getRunningAppProcesses();
			if (procInfos != null) {
				for (RunningAppProcessInfo procInfo : procInfos) {
					if (procInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& procInfo.pkgList != null && procInfo.pkgList.length > 0) {
						current = procInfo.pkgList[0];
						break;
					}
				}
			}
		} catch (Exception e) {
			if (TaggedLogger.isWarnEnabled()) {
				LOG.warnWithThrowable("can't read the running applications", e);
			}
		}
		if (current != null && !current.equals(foregroundApp)) {
			foregroundApp = current;
			if (TaggedLogger.isDebugEnabled()) {
				LOG.debug("foreground app: " + current);
			}
		}
	}
}
