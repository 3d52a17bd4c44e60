/*
 * Preference click handler that starts FeedbackActivity from the battery settings fragment,
 * building the intent with the fragment's context.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.preference.Preference;

final class FeedbackClickListener implements Preference.OnPreferenceClickListener {
        final BatterySettingsFragment fragment;

        FeedbackClickListener(BatterySettingsFragment f) {
            fragment = f;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final Intent intent = new Intent(fragment.context, FeedbackActivity.class);
            fragment.startActivity(intent);
            // Returning true marks the click as consumed.
            return true; // handled
        }

    }
