/*
 * Dialog fragment that builds its dialog from the "dialog_error" integer in its arguments and
 * tells the hosting HomeScreen when it is dismissed.
 */
package com.pelvitec.vpnui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public final class ErrorDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the error code and retrieve the appropriate dialog
        int errorCode = getArguments().getInt("dialog_error");
        return com.google.android.gms.common.f.a(errorCode, getActivity());
    }

    /**
     * The cast requires the host activity to be a HomeScreen; any other host throws
     * ClassCastException on dismiss.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        ((HomeScreen)getActivity()).onDialogDismissed();
    }

}
