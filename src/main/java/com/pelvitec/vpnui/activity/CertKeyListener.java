/*
 * Back-key listener for the uninstall dialog. It reaches through its UninstallClickListener to the
 * settings fragment and re-checks the certificate checkbox preference, keeping the setting on when
 * the user backs out.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

import com.pelvitec.oc.R;

final class CertKeyListener implements DialogInterface.OnKeyListener {
        final UninstallClickListener parent;
        CertKeyListener(UninstallClickListener listener) {
            parent = listener;
        }
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back button keeps the certificate setting checked
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                final CheckBoxPreference pref = (CheckBoxPreference) parent.fragment.settingsFragment.findPreference(parent.fragment.settingsFragment.getString(R.string.key_oc_certificate_setting));
                pref.setChecked(true);
            }
            // Returning false lets the dialog's default back handling run after the checkbox is
            // reset.
            return false;
        }

    }
