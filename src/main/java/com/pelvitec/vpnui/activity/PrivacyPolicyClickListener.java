package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the privacy policy (PrivacyPolicyTerms, type "privacy_policy") from the battery settings fragment.
 * Returning true marks the click consumed.
 */
final class PrivacyPolicyClickListener implements Preference.OnPreferenceClickListener {
        final BatterySettingsFragment fragment;

        PrivacyPolicyClickListener(BatterySettingsFragment f) {
            fragment = f;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Intent intent = new Intent(fragment.context, PrivacyPolicyTerms.class);
            intent.putExtra("type", "privacy_policy");
            fragment.startActivity(intent);
            return true; // handled
        }

    }
