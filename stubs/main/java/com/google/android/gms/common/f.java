// Stand-in for Google Play services' availability utility (obfuscated name), which no served package provides.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability check. The location client stand-in hands on to the platform's location service,
 * so a(Context) answers SUCCESS (0) where that service is there and SERVICE_MISSING (1) otherwise.
 */
public final class f {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private f() {
	}

	public static int a(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null ? SUCCESS : SERVICE_MISSING;
	}

	/**
	 * Error text for an availability or connection error code.
	 */
	public static CharSequence a(int errorCode) {
		switch (errorCode) {
		case SUCCESS:
			return "Google Play services available";
		case SERVICE_MISSING:
			return "Google Play services missing";
		default:
			return "Google Play services error " + errorCode;
		}
	}

	/**
	 * Error dialog for an error code (getErrorDialog): the error text with an OK button.
	 */
	public static android.app.Dialog a(int errorCode, android.app.Activity activity) {
		return new android.app.AlertDialog.Builder(activity)
				.setMessage(a(errorCode))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
