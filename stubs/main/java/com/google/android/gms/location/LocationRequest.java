// Stand-in for Google Play services' LocationRequest, which no served package provides.
package com.google.android.gms.location;

/**
 * Location request: a() creates one; b(), c() and d() set its priority, interval and fastest
 * interval to this stand-in's defaults (balanced power, 30 minutes, 1 minute).
 */
public final class LocationRequest {
	int priority;
	long intervalMs;
	long fastestIntervalMs;

	private LocationRequest() {
	}

	public static LocationRequest a() {
		return new LocationRequest();
	}

	public LocationRequest b() {
		this.priority = 102;
		return this;
	}

	public LocationRequest c() {
		this.intervalMs = 1800000L;
		return this;
	}

	public LocationRequest d() {
		this.fastestIntervalMs = 60000L;
		return this;
	}
}
