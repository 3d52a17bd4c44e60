/*
 * Settings screen that loads BatterySettingsFragment and reacts to preference edits while it is in
 * the foreground. The change listener is registered in onResume and removed in onPause, so edits
 * made while paused are not forwarded. Three keys (privacy, block-all-cookies and notifications)
 * are pushed to ServiceApiManager, but only when it reports a connection. The reboot-VPN-connect
 * key is saved through VpnPreferences regardless. onStart and onStop log entering and leaving the
 * screen.
 */
package com.pelvitec.vpnui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;

public class BatterySettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	static final TaggedLogger log = TaggedLogger
			.getInstance(BatterySettings.class);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment receives this activity as both of its constructor arguments.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content,
						new BatterySettingsFragment(this, this)).commit();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the home (up) button is handled here, and it closes the screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {
		// Keys are compared against string resources, so the preference XML must use the same
		// resource texts. Each branch reads the value back from the default shared preferences
		// rather than from the callback, defaulting to true when absent.
		if (key.equals(getApplicationContext().getString(R.string.oc_privacy_setting))) {
			// When the service is not connected, or any call throws, the change is not pushed to
			// the service; the stored preference stays as edited.
			try {
				if (ServiceApiManager.getInstance().isConnected()) {
					final Context context = getApplicationContext();
					final String privacyKey = context
							.getString(R.string.oc_privacy_setting);
					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					final boolean enabled = prefs.getBoolean(privacyKey, true);
					log.info("Old Privacy setting "
							+ ServiceApiManager.getInstance().isSafeBrowsingEnabled()
							+ " change it to " + enabled);
					if (enabled) {
						ServiceApiManager.getInstance().setSafeBrowsingEnabled(true);
					} else {
						ServiceApiManager.getInstance().setSafeBrowsingEnabled(false);
					}
					
				}

			} catch (final Exception e) {
			}
		} else if (key.equals(getApplicationContext().getString(R.string.oc_sb_blk_all_cookies_key))) {
			try {
				if (ServiceApiManager.getInstance().isConnected()) {
					final Context context = getApplicationContext();
					final String blkAllCookies = context
							.getString(R.string.oc_sb_blk_all_cookies_key);
					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					final boolean enabled = prefs.getBoolean(blkAllCookies,
							true);
					log.info("Old BlockAllCookies setting "
							+ ServiceApiManager.getInstance().isBlockAllCookiesEnabled()
							+ " change it to " + enabled);
					if (enabled) {
						ServiceApiManager.getInstance().setBlockAllCookies(true);
					} else {
						ServiceApiManager.getInstance().setBlockAllCookies(false);
					}

					
				}

			} catch (final Exception e) {
			}
		} 
		else if (key.equals(getApplicationContext().getString(R.string.key_oc_notification_setting))) {
			try {
				if (ServiceApiManager.getInstance().isConnected()) {
					final Context context = getApplicationContext();
					final String notificationSetting = context
							.getString(R.string.key_oc_notification_setting);
					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					final boolean enabled = prefs.getBoolean(notificationSetting,
							true);
					// The old value logged here comes from the private preferences file named
					// after the package (key key_show_notification_enable), not from the service.
					log.info("Old OC Notification setting "
							+ context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("key_show_notification_enable", true)
							+ " change it to " + enabled);
					if (enabled) {
						ServiceApiManager.getInstance().setShowNotifications(true);
					} else {
						ServiceApiManager.getInstance().setShowNotifications(false);
					}
				}

			} catch (final Exception e) {
			}
		} else if (key.equals(getApplicationContext().getString(R.string.key_oc_reboot_vpn_connect_setting))) {
			// Unlike the other keys, this branch does not check the service connection; it stores
			// the flag and logs an enable or disable event.
			final Context context = getApplicationContext();
			final String rebootVpnConnectKey = context
					.getString(R.string.key_oc_reboot_vpn_connect_setting);
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			final boolean enabled = prefs.getBoolean(rebootVpnConnectKey, true);
			VpnPreferences.setRebootVpnConnect(context, enabled);
			if (enabled)
				AppEvents.logContentView("VPN", "VPN_AUTO_PVR_ENABLE");
			else
				AppEvents.logContentView("VPN", "VPN_AUTO_PVR_DISABLE");
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppEvents.logContentView("Foreground", "Entering_Settings_Screen");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppEvents.logContentView("Background", "Leaving_Settings_Screen");
	}

}
