/*
 * Shows the privacy introduction layout and logs a content view under "Provisioning" /
 * "Prov_Privacy".
 */
package com.pelvitec.vpnui.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;

/**
 * Privacy introduction screen shown during provisioning.
 */
public final class PrivacyIntroFragment
        extends Fragment
{
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle)
    {
        final ViewGroup root = (ViewGroup)inflater.inflate(R.layout.new_privacy_intro, container, false);
        return root;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // This is logged in onResume, so each return to the screen is counted again, not only the
        // first showing.
        AppEvents.logContentView("Provisioning","Prov_Privacy");
    }

}
