/*
 * Dialog cancel handler that logs the click, then finds the certificate checkbox preference in the
 * owning settings fragment and re-checks it. Pressing cancel therefore leaves the certificate
 * setting shown as on.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

import com.pelvitec.oc.R;

final class CancelClickListener implements DialogInterface.OnClickListener {
        final CertificatePreferenceClickListener fragment;
        CancelClickListener(CertificatePreferenceClickListener f) {
            fragment = f;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            BatterySettings.log.debug("Cancel clicked");
            // Set the checkbox back to checked
            final CheckBoxPreference pref = (CheckBoxPreference) fragment.settingsFragment.findPreference(fragment.settingsFragment.getString(R.string.key_oc_certificate_setting));
            pref.setChecked(true);
        }

    }
