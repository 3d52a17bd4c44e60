/*
 * Broadcast receiver that acts only on connectivity-change broadcasts and ignores other actions.
 * It passes each one to TelephonyStateMonitor.handleNetworkChangeEvent with its monitor, then
 * reloads the monitor's shared static dormancy timeout from TransportSettings.
 */
package com.pelvitec.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.pelvitec.client.transport.TransportSettings;
import com.pelvitec.crypto.TaggedLogger;

@SuppressWarnings({"ClassTooDeepInInheritanceTree", "ProtectedField"})
final class ConnectivityReceiver extends BroadcastReceiver {

	final TelephonyStateMonitor monitor;

	ConnectivityReceiver(TelephonyStateMonitor monitor) {
		super();

		this.monitor = monitor;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		long currentTimeSinceBoot = SystemClock.elapsedRealtime();
		long currentTime = System.currentTimeMillis();
		final String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (TaggedLogger.isDebugEnabled()) {
				TelephonyStateMonitor.logger.debug("TelephonyStateMonitor::onReceive() CONNECTIVITY_ACTION");
			}

			// The owning monitor is passed in explicitly because handleNetworkChangeEvent is a
			// static method.
			TelephonyStateMonitor.handleNetworkChangeEvent(monitor, context, intent);

            // This runs after handleNetworkChangeEvent, so that call still sees the previous
            // dormancy timeout. The new setting applies from the next change on.
            TelephonyStateMonitor.dormancyTimeoutMs = TransportSettings.getDormancyTimeoutMs();
		}
	}
}
