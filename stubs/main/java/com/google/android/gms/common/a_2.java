// Stand-in for Google Play services' connection result (obfuscated name), which no served package provides.
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Result of a failed connection: a() is the error code, b() the resolution intent (may be null).
 */
public class a_2 {
	private final int errorCode;
	private final PendingIntent resolution;

	public a_2(int errorCode, PendingIntent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int a() {
		return errorCode;
	}

	public PendingIntent b() {
		return resolution;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}
