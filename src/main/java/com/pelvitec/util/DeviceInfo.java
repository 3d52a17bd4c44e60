package com.pelvitec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvitec.client.core.AppContext;

import java.util.Locale;

/**
 * The device's identities for the provisioning report.
 */
public final class DeviceInfo {
	private DeviceInfo() {
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) AppContext.appContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The seed used when no MSISDN is stored: the device's Android id. */
	public static String getDefaultSeed() {
		return Settings.Secure.getString(AppContext.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getCountryCode(Locale locale) {
		return locale.getCountry();
	}

	/** The IMEI, or "" where the phone does not tell it. */
	public static String getImei() {
		try {
			String id = telephony().getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** The ESN or MEID that a CDMA device id holds in hex, else 0. */
	public static Long getEsn(String deviceId) {
		if (deviceId != null && (deviceId.length() == 8 || deviceId.length() == 14)) {
			try {
				return Long.valueOf(Long.parseLong(deviceId, 16));
			} catch (NumberFormatException e) {
				// an IMEI with digits only still parses; anything else is no ESN
			}
		}
		return Long.valueOf(0L);
	}

	/** The type of the active network (ConnectivityManager.TYPE_*), or -1 when offline. */
	public static int getDataTransferMode() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	/** The SIM's phone number, or "" where the SIM does not tell it. */
	public static String getMsisdn() {
		try {
			String number = telephony().getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}
}
