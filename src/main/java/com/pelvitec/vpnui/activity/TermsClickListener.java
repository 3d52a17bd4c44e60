package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the terms of service (PrivacyPolicyTerms, type "terms_of_service") from the battery settings fragment.
 * Returning true marks the click consumed.
 */
final class TermsClickListener implements Preference.OnPreferenceClickListener {
        final BatterySettingsFragment fragment;

        TermsClickListener(BatterySettingsFragment f) {
            fragment = f;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Intent intent = new Intent(fragment.context, PrivacyPolicyTerms.class);
            intent.putExtra("type", "terms_of_service");
            fragment.startActivity(intent);
            return true; // handled
        }

    }
