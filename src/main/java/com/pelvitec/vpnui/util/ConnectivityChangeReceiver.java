package com.pelvitec.vpnui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Calls refresh on its target whenever the connectivity changes, between register and unregister.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

	private final Refreshable target;
	private boolean registered = false;

	public ConnectivityChangeReceiver(Refreshable target) {
		this.target = target;
	}

	public void register(Context context) {
		if (!registered) {
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			registered = true;
		}
	}

	public void unregister(Context context) {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		target.refresh();
	}
}
