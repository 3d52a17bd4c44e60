// Stand-in for Google Play services' location client (obfuscated name), which no served package provides.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Location client backed by the platform LocationManager: b() connects, c() is "connecting",
 * d() is "connected", a() gives the last known location and a(request, listener) registers the
 * listener that is told of changes.
 */
public class d {
	private final Context context;
	private final com.google.android.gms.common.c callbacks;
	private volatile boolean connected;
	private volatile e listener;

	public d(Context context, com.google.android.gms.common.c callbacks, com.google.android.gms.common.d failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void b() {
		connected = true;
		callbacks.a();
	}

	public boolean c() {
		return false;
	}

	public boolean d() {
		return connected;
	}

	public void a(LocationRequest request, final e listener) {
		this.listener = listener;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				// The passive provider only repeats the others' fixes.
				if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
				lm.requestLocationUpdates(provider, request.fastestIntervalMs, 0f, new android.location.LocationListener() {
					public void onLocationChanged(Location location) {
						listener.c();
					}
				}, android.os.Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// No location permission: the listener is not told.
		}
	}

	public Location a() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!connected || lm == null) {
			return null;
		}
		try {
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			}
			return best;
		} catch (SecurityException e) {
			return null;
		}
	}
}
