/*
 * Builds the POST body as a JSON object of device and app fields taken from a DeviceProfile. It
 * also listens to check results, so the profile's seed is saved only when a check reports
 * onCheckSkipped. The other two callbacks do nothing.
 */
package com.pelvitec.asimov.update.downloader.profile;

import android.net.Uri;

import com.pelvitec.asimov.update.downloader.UpdateUrlProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ProfileJsonBody implements UpdateUrlProvider {
	
	private DeviceProfile profile;
	
	public ProfileJsonBody(DeviceProfile aProfile) {
		profile = aProfile;
	}

	@Override
	public final void onCheckSkipped() {
		profile.saveSeed();
	}

	@Override
	public final void onUpdateFound(Uri aUri) {
		return;
	}

	@Override
	public final void onCheckFailed() {
		return;
	}

	@Override
	public final String getUrl() {
		// Values are read fresh on each call, and a HashMap gives the JSON keys no fixed order.
		Map<String, String> appInfo = new HashMap<String, String>();
		appInfo.put("imei", this.profile.getImei());
		appInfo.put("signature", this.profile.getSignature());
		appInfo.put("brand", this.profile.getBrand());
		appInfo.put("vendor", DeviceProfile.getVendor());
		appInfo.put("model", DeviceProfile.getModel());
		appInfo.put("os", DeviceProfile.getOs());
		appInfo.put("osVersion", DeviceProfile.getOsVersion());
		appInfo.put("version", this.profile.getClientVersion());
		appInfo.put("packageName", this.profile.getPackageName());
		appInfo.put("key", this.profile.getKey());
		
		return new JSONObject(appInfo).toString();
	}

}
