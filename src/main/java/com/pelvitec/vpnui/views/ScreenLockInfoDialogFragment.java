package com.pelvitec.vpnui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelvitec.oc.R;

/**
 * Tells the user that Android needs a screen lock (PIN, pattern or password) to install the
 * security certificate, and that it must be kept while the certificate is installed. OK and
 * Cancel are passed to the host activity, which must implement ScreenLockCallback.
 */
public class ScreenLockInfoDialogFragment extends DialogFragment {

    private ScreenLockCallback callback() {
        return (ScreenLockCallback) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Screen lock required")
                .setMessage("To install the security certificate, Android requires a screen lock (PIN, pattern or password). "
                        + "If you don't have one yet, you will be asked to set it up. Keep the screen lock while the certificate is installed.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback().onConfirm();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback().onCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() != null) {
            callback().onCancel();
        }
    }
}
