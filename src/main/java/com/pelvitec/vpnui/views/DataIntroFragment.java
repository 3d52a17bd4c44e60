/*
 * Inflates the data-manager intro layout and logs a content-view event each time the fragment
 * resumes.
 */
package com.pelvitec.vpnui.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;

public final class DataIntroFragment extends Fragment {
    public DataIntroFragment() {
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The false argument returns the inflated view without attaching it to the container,
        // which the fragment manager attaches itself.
        View root = inflater.inflate(R.layout.new_dataman_intro, container, false);
        return root;

    }

    public final void onResume() {
        super.onResume();
		AppEvents.logContentView("Provisioning","Prov_Data");
     
    }
}
