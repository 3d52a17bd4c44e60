package com.pelvitec.vpnui.activity;

import android.app.AlertDialog;
import android.preference.Preference;

/**
 * Shows the patent notice from the battery settings fragment. Returning true marks the click
 * consumed.
 */
final class PatentsClickListener implements Preference.OnPreferenceClickListener {
        final BatterySettingsFragment fragment;

        PatentsClickListener(BatterySettingsFragment f) {
            fragment = f;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(preference.getTitle())
                    .setMessage("Open Channel is protected by patents and patents pending.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true; // handled
        }

    }
