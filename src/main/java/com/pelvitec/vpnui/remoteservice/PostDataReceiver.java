/*
 * Forwards every connectivity broadcast to the DataPoster singleton, which decides whether to
 * resend pending posts.
 */
package com.pelvitec.vpnui.remoteservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PostDataReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DataPoster.getInstance().onConnectivityChanged();
	}
}
