/*
 * Builds the settings screen from a preference resource and fills its checkboxes from several
 * sources: the app's package version, the connected service for the privacy and cookie options,
 * default shared preferences for the two notification switches, VpnPreferences for the reboot
 * option, and the certificate checks. Clicks on the certificate, feedback, FAQ, terms, privacy
 * policy and patents entries go to listener objects that hold this fragment and reach back into
 * its context, settings and dialog fields. Taps on the version entry are counted to unlock more
 * settings, and onStart re-reads the certificate state whenever the fragment becomes visible.
 */
package com.pelvitec.vpnui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.control.CaManager;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

public final class BatterySettingsFragment extends PreferenceFragment {

	/**
	 * Owning activity; the certificate listener calls finish on it after starting the install
	 * screen.
	 */
	final BatterySettings settings;
	private int advancedClickCount = 0;
	private boolean advancedEnabled = true;
	private long lastClickTime = -1;
	Context context = null;
	/**
	 * Uninstall-certificate dialog, created by the certificate listener on first use and reused on
	 * later taps.
	 */
	Dialog dialog;

	public BatterySettingsFragment(BatterySettings batterySettings,
			Context applicationContext) {

		super();

		settings = batterySettings;
		context = applicationContext;
		// advancedEnabled stays true only while more settings are still off. When they are already
		// on, the counter starts at 7 and onPreferenceTreeClick skips the tap logic from the
		// start.
		advancedEnabled = !VpnPreferences.isMoreSettings(context);
		advancedClickCount = advancedEnabled ? 0 : 7;

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every findPreference below depends on this resource holding the key; a missing key gives
		// null and the next call on it throws.
		addPreferencesFromResource(R.layout.preferences);

		final PreferenceScreen version = (PreferenceScreen) findPreference(getString(R.string.key_version));
		// If the package lookup fails, the summary keeps its value from the resource and only a
		// debug line is logged.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version.setSummary(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			BatterySettings.log
					.debug("Exception while reading versionName");
		}

		final CheckBoxPreference privacyPref = (CheckBoxPreference) findPreference(getString(R.string.oc_privacy_setting));

		try {
			// The privacy box is changed only while the service is connected; otherwise it keeps
			// the state it already had. Any exception from the service is swallowed so the rest of
			// the screen is still built.
			if (ServiceApiManager.getInstance().isConnected())
            {
                if (ServiceApiManager.getInstance().isSafeBrowsingEnabled()) {
                    privacyPref.setChecked(true);
                } else {
                    privacyPref.setChecked(false);
                }
            }
} catch (Exception ex) {
	
}

		final CheckBoxPreference cookiesPref = (CheckBoxPreference) findPreference(getString(R.string.oc_sb_blk_all_cookies_key));

		try {
			// Same rule as the privacy box: updated only when connected, and errors are ignored.
			if (ServiceApiManager.getInstance().isConnected())
            {
                if (ServiceApiManager.getInstance().isBlockAllCookiesEnabled()) {
                    cookiesPref.setChecked(true);
                } else {
                    cookiesPref.setChecked(false);
                }
            }
} catch (Exception ex) {
	
}

		final CheckBoxPreference notificationPref = (CheckBoxPreference) findPreference(getString(R.string.key_oc_notification_setting));
		String notifKey = getString(R.string.key_oc_notification_setting);
		// Defaults to true when the key was never written, so notifications show as on until the
		// user turns them off.
		boolean notif = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(notifKey, true);
		notificationPref.setChecked(notif);

		final CheckBoxPreference privacyNotificationPref = (CheckBoxPreference) findPreference(getString(R.string.key_privacy_notification_setting));
		String privNotifKey = getString(R.string.key_privacy_notification_setting);
		boolean privNotif = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(privNotifKey, true);
		privacyNotificationPref.setChecked(privNotif);

		final CheckBoxPreference autoPvrPref = (CheckBoxPreference) findPreference(getString(R.string.key_oc_reboot_vpn_connect_setting));
		autoPvrPref.setChecked(VpnPreferences.isRebootVpnConnect(context));

		final CheckBoxPreference certPref = (CheckBoxPreference) findPreference(getString(R.string.key_oc_certificate_setting));

		// Ticked only when a certificate is installed and CaManager does not report it invalid.
		certPref.setChecked( VpnUtils.isCertInstalled()
                && !CaManager.getInstance().isCaCertInvalid());

		// The listener gets this fragment so it can look up the checkbox, start activities and
		// cache the dialog here.
		certPref.setOnPreferenceClickListener(new CertificatePreferenceClickListener(
				this));

		Preference feedback = findPreference(getString(R.string.key_feedback));
		feedback.setOnPreferenceClickListener(new FeedbackClickListener(this));

		Preference faq = findPreference(getString(R.string.key_faq));
		faq.setOnPreferenceClickListener(new FaqClickListener(this));

		Preference terms = findPreference(getString(R.string.key_terms));
		terms.setOnPreferenceClickListener(new TermsClickListener(this));

		final Preference privacyPolicyPref = findPreference(getString(R.string.key_privacy_policy));

		privacyPolicyPref
				.setOnPreferenceClickListener(new PrivacyPolicyClickListener(this));

		final Preference patentsPref = findPreference(getString(R.string.key_patents));

		patentsPref.setOnPreferenceClickListener(new PatentsClickListener(this));
	}

	/**
	 * Counts taps before passing every click to the superclass, so the version entry still behaves
	 * normally. The match compares the preference title, not its key, with the key_oc_version
	 * string.
	 */
	@Override
	public final boolean onPreferenceTreeClick(PreferenceScreen root,
			Preference preference) {
		// seven taps on the version entry within five seconds enable advanced settings
		if (advancedEnabled
				&& context.getString(R.string.key_oc_version).equals(
						preference.getTitle())) {

			// lastClickTime holds a deadline, the last tap time plus 5000 ms. The count restarts
			// only when a tap comes after that deadline. Example: taps at 0, 2, 4, 6, 8, 10 and 12
			// s are each within 5 s of the one before, so the count reaches 7 at 12 s. A 6 s gap
			// restarts the count, and that tap counts as 1.
			if (lastClickTime < System.currentTimeMillis()) {
				advancedClickCount = 0;
			}

			advancedClickCount++;
			lastClickTime = System.currentTimeMillis() + 5000;

			// The count is clamped at 7 and counting is turned off, so the flag is written and the
			// toast shown only once per fragment. commit writes synchronously. Mode 0 is
			// MODE_PRIVATE.
			if (advancedClickCount >= 7) {
				advancedClickCount = 7;
				advancedEnabled = false;

				SharedPreferences sp = context.getSharedPreferences("vpn_prefs",
						0);
				sp.edit().putBoolean("more_settings", true).commit();

				Toast.makeText(context, "Advanced Settings enabled.",
						Toast.LENGTH_SHORT).show();
			}

		}

		return super.onPreferenceTreeClick(root, preference);
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Guards the lookup below when no context was given.
		if (context == null) {
			return;
		}

		CheckBoxPreference certPref = (CheckBoxPreference) findPreference(getString(R.string.key_oc_certificate_setting));

		// Re-checked on every start because the certificate can be installed or removed while this
		// screen is hidden.
		certPref.setChecked(VpnUtils.isCertInstalled()
				&& !CaManager.getInstance().isCaCertInvalid());

	}
}
