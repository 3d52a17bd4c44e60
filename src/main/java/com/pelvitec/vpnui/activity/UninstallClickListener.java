/*
 * Click handler that logs the choice and opens a follow-up dialog about uninstalling the
 * certificate. That dialog's OK button goes to ClearCaClickListener and its key events to
 * CertKeyListener. Both reach the settings fragment through this listener's fragment field.
 */
package com.pelvitec.vpnui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.pelvitec.oc.R;

final class UninstallClickListener implements DialogInterface.OnClickListener {

        final CertificatePreferenceClickListener fragment;

        UninstallClickListener(CertificatePreferenceClickListener fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BatterySettings.log.debug("Uninstall clicked");
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.settingsFragment.getActivity());
            builder.setMessage(R.string.ca_uninstall_dialog_msg);
            builder.setTitle(R.string.ca_uninstall_dialog_title);
            builder.setPositiveButton("OK", new ClearCaClickListener(this));
            
            Dialog dia = builder.create();
            dia.show();
            // The key listener is attached once the dialog is shown, so a back press on it
            // re-checks the certificate setting.
            dia.setOnKeyListener(new CertKeyListener(this));

        }

    }
