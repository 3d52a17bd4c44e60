/*
 * Handles taps on the certificate checkbox after the box has toggled. A ticked box records that
 * the user wants a certificate, opens the install screen and finishes the settings activity. An
 * unticked box shows the uninstall confirmation, which is built once and cached in the fragment's
 * dialog field so later taps reuse it.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;

final class CertificatePreferenceClickListener implements
		Preference.OnPreferenceClickListener {

	final BatterySettingsFragment settingsFragment;

	DialogInterface.OnClickListener uninstallClickListener;
	DialogInterface.OnClickListener cancelClickListener;

	CertificatePreferenceClickListener(
			BatterySettingsFragment batterySettingsFragment) {
		super();
		this.settingsFragment = batterySettingsFragment;
		// Both dialog button listeners are created once and receive this object.
		uninstallClickListener = new UninstallClickListener(this);
		cancelClickListener = new CancelClickListener(this);

	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {

		CheckBoxPreference certPref = (CheckBoxPreference) settingsFragment
				.findPreference(settingsFragment
						.getString(R.string.key_oc_certificate_setting));

		// CheckBoxPreference toggles before calling its click listener, so this reads the state
		// after the tap.
		if (certPref.isChecked()) {

			VpnPreferences.setUserWantCert(HomeScreen.appContext, true);

			final Intent i = new Intent();
			i.setClass(settingsFragment.context, InstallCertificate.class);
			settingsFragment.startActivity(i);
			settingsFragment.settings.finish();
		} else {
			if (settingsFragment.dialog != null) {
				settingsFragment.dialog.show();
			} else {

				// buildDialog builds and shows the dialog in one step, so the first tap displays
				// it without a separate show call.
				settingsFragment.dialog = VPNBaseActivity
						.createUninstallCertDialog(uninstallClickListener,
								cancelClickListener,
								settingsFragment.getActivity());

				// The key listener also receives the checkbox.
				settingsFragment.dialog
						.setOnKeyListener(new CertCancelKeyListener(this,
								certPref));
			}
		}

		// Returning true marks the click as handled.
		return true;
	}

}
