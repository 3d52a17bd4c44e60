package com.pelvitec.asimov.update.wakelock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake from the moment an intent is
 * sent with {@link #startWakeLocked(Context, Intent)} or
 * {@link #startLocked(Intent)} until {@link #doWork(Intent)} has handled it.
 * Intents started without the lock (plain startService, alarms) are handled
 * the same way, without touching the lock.
 */
public abstract class WakeLockedIntentService extends IntentService {

	/** Marks an intent for which the lock was taken. */
	private static final String EXTRA_WAKE_LOCKED = "com.pelvitec.asimov.update.wakelock.WAKE_LOCKED";

	/** The longest time a lock taken for one start is held (10 minutes). */
	private static final long WAKE_LOCK_TIMEOUT = 10 * 60 * 1000L;

	/** One partial wake lock for the process, counted per start. */
	private static PowerManager.WakeLock wakeLock;

	public WakeLockedIntentService(final String name) {
		super(name);
	}

	private static synchronized PowerManager.WakeLock getLock(final Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "asimov:WakeLockedIntentService");
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	/**
	 * Takes the wake lock and starts the service that the intent names.
	 * 
	 * @param context
	 *            the context to start the service from.
	 * @param intent
	 *            the intent naming the service.
	 */
	public static void startWakeLocked(final Context context, final Intent intent) {
		getLock(context).acquire(WAKE_LOCK_TIMEOUT);
		intent.putExtra(EXTRA_WAKE_LOCKED, true);
		if (context.startService(intent) == null) {
			// nothing will handle the intent: give the lock back
			releaseLock(context);
		}
	}

	/**
	 * Takes the wake lock and starts the service that the intent names, from
	 * within this service.
	 * 
	 * @param intent
	 *            the intent naming the service.
	 */
	protected final void startLocked(final Intent intent) {
		startWakeLocked(this, intent);
	}

	private static synchronized void releaseLock(final Context context) {
		PowerManager.WakeLock lock = getLock(context);
		if (lock.isHeld()) {
			lock.release();
		}
	}

	@Override
	protected final void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		try {
			doWork(intent);
		} finally {
			if (intent.getBooleanExtra(EXTRA_WAKE_LOCKED, false)) {
				releaseLock(this);
			}
		}
	}

	/**
	 * Handles one intent on the worker thread.
	 * 
	 * @param intent
	 *            the intent the service was started with.
	 */
	protected abstract void doWork(Intent intent);
}
