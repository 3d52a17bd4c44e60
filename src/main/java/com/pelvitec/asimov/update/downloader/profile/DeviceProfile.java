/*
 * Collects device and app properties for the update request. Static methods read build constants,
 * and instance methods read the context, telephony, package signatures and string resources. The
 * constructor creates a random 128-bit AES key and keeps it as a hex seed; getKey exposes the seed
 * and saveSeed writes it to private preferences.
 */
package com.pelvitec.asimov.update.downloader.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvitec.asimov.update.signature.SignatureReader;
import com.pelvitec.oc.R;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Device profile wrapper
 *
 */
public final class DeviceProfile {
	private Context context;
	private SignatureReader signatureReader;
	/**
	 * Hex form of the generated key: 16 bytes give 32 upper-case characters. It is empty if AES
	 * key generation is unavailable.
	 */
	private String seed;
	private String clientVersion;

	public DeviceProfile(Context c, String version) {
		this.context = c;
		this.clientVersion = version;
		signatureReader = new SignatureReader(c);
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			keygen.init(128);
			seed = toHex(keygen.generateKey().getEncoded());
		} catch (NoSuchAlgorithmException e) {
			Log.d("Profile", "key generation failed.");
			seed = "";
		}
	}

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0x0f after the shift drops sign extension, so byte 0xA7 (-89) gives 'A'
			// and then '7'.
			sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * 
	 * @return device model constant
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * 
	 * @return device OS version
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 
	 * @return device OS
	 */
	public static String getOs() {
		return "Android";
	}

	/**
	 * 
	 * @return vendor
	 */
	public static String getVendor() {
		// Matching uses the lower-cased model, and the first substring that matches wins. Branch
		// order therefore decides models that contain several substrings, and a model with no
		// match gives "Unknown".
		String model = Build.MODEL.toLowerCase();
		if (model.contains("htc")) {
			return "HTC";
		} else if (model.contains("samsung")) {
			return "Samsung";
		} else if (model.contains("motorola")) {
			return "Motorola";
		} else if (model.contains("ericsson")) {
			return "Sony Ericsson";
		} else if (model.contains("asus")) {
			return "Asus";
		} else if (model.contains("dell")) {
			return "Dell";
		} else if (model.contains("garmin")) {
			return "Garmin";
		} else if (model.contains("huawei")) {
			return "Huawei";
		} else if (model.contains("lg")) {
			return "LG";
		} else if (model.contains("nokia")) {
			return "Nokia";
		} else if (model.contains("google")
				|| (model.contains("android") && model.contains("dev") && model.contains("phone"))) {
			return "Google";
		} else {
			return "Unknown";
		}
	}

	/**
	 * 
	 * @return IMEI
	 */
	public final String getImei() {
		// Asks TelephonyManager for the device id on every call; nothing is cached.
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * 
	 * @return app's package name
	 */
	public final String getPackageName() {
		return context.getPackageName();
	}

	/**
	 * 
	 * @return brand
	 */
	public final String getBrand() {
		return context.getString(R.string.installer_brand_identifier);
	}

	/**
	 * 
	 * @return client version
	 */
	public final String getClientVersion() {
		Log.d("Profile", "mClientVersion:" + clientVersion);
		// A null version passed to the constructor falls back to the string resource.
		return clientVersion == null ? context.getString(R.string.installer_client_version) : clientVersion;
	}

	/**
	 * 
	 * @return client signature
	 */
	public final String getSignature() {
		String[] sigs = signatureReader.getSignatureStrings(context.getPackageName());

		StringBuffer sb = new StringBuffer();
		// Signature strings are joined with no separator, and a null array yields an empty string.
		for (String sig : (sigs != null ? sigs : new String[0])) {
			sb.append(sig);
		}

		return sb.toString();
	}

	/**
	 * 
	 * @return seed
	 */
	public final String getKey() {
		return seed;
	}

	public final void saveSeed() {
		SharedPreferences prefs = context.getSharedPreferences("installer.seed", Context.MODE_PRIVATE);
		// commit writes the seed synchronously under the key "seed" in the private
		// "installer.seed" preferences.
		prefs.edit().putString("seed", seed).commit();
	}
}
