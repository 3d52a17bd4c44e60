/*
 * Key listener for the certificate dialog that re-checks the checkbox preference it was given when
 * the back key arrives, so backing out of the dialog keeps the setting on.
 */
package com.pelvitec.vpnui.activity;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

final class CertCancelKeyListener implements DialogInterface.OnKeyListener {

        final CheckBoxPreference certificatePref;
        final CertificatePreferenceClickListener fragment;
        CertCancelKeyListener(CertificatePreferenceClickListener f, CheckBoxPreference pref) {
            fragment = f;
            certificatePref = pref;
        }


        /* (non-Javadoc)
         * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back button pressed
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                // The key action is not tested, so this runs for both the down and up events of
                // the back key.
                certificatePref.setChecked(true);
            }
            // Returning false leaves the key unconsumed, so the dialog still applies its own back
            // handling.
            return false;
        }

    }
