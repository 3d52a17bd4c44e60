/*
 * Answers network questions from system services on each call, with nothing cached.
 */
package com.pelvitec.asimov.update.downloader.telephony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * {@link NetworkState} implementation based on {@link ConnectivityManager} and {@link TelephonyManager}.
 *
 */
public final class NetworkStatus implements NetworkState {

	private Context context;

	public NetworkStatus(Context aContext) {
		context = aContext;
	}

	@Override
	public final boolean isMobileNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		boolean result = false;
		if(info != null) {
			// Any active network that is not Wi-Fi counts as mobile; with no active network the
			// result is false.
			result = info.getType() != ConnectivityManager.TYPE_WIFI;
		}
		return result;
	}

	@Override
	public final boolean hasDataActivity() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any value other than DATA_ACTIVITY_NONE, such as IN, OUT or INOUT, counts as activity.
		return telephony.getDataActivity() != TelephonyManager.DATA_ACTIVITY_NONE;
	}

}
