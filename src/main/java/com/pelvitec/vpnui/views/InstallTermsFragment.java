package com.pelvitec.vpnui.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.activity.FirstInstallScreenActivity;
import com.pelvitec.vpnui.activity.PrivacyPolicyTerms;

/**
 * Last intro page: the terms to agree to, as on the OC screen. The links open the terms of service
 * or the privacy policy; Agree hands over to the host's onTermsAgreed, which sets the app up and
 * opens the home screen.
 */
public final class InstallTermsFragment extends Fragment implements View.OnClickListener {

    public InstallTermsFragment() {
    }

    private void openDocument(String type) {
        Intent intent = new Intent(getActivity(), PrivacyPolicyTerms.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree_button:
                ((FirstInstallScreenActivity) getActivity()).onTermsAgreed();
                break;
            case R.id.read_terms_text:
                openDocument("terms_of_service");
                break;
            case R.id.read_privacy_text:
                openDocument("privacy_policy");
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_oc, container, false);
        root.findViewById(R.id.agree_button).setOnClickListener(this);
        root.findViewById(R.id.read_terms_text).setOnClickListener(this);
        root.findViewById(R.id.read_privacy_text).setOnClickListener(this);
        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppEvents.logContentView("Provisioning", "Prov_Terms");
    }
}
