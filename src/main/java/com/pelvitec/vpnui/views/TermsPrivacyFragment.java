/*
 * Shows the terms of service or the privacy page from bundled assets in a WebView; the OK button
 * finishes the hosting activity.
 */
package com.pelvitec.vpnui.views;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.pelvitec.oc.R;

public final class TermsPrivacyFragment extends Fragment implements View.OnClickListener {

	Button okButton;
	WebView webView;

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			// Only the OK button is handled; clicks from any other view id do nothing.
			case R.id.ok_button:
				getActivity().finish();
				break;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_terms_of_service, container, false);
		webView = (WebView) v.findViewById(R.id.webView);
		Bundle args = getArguments();
		// The arguments and their "type" string must be present; any value other than
		// "terms_of_service" loads the privacy page.
		if (args.getString("type").equals("terms_of_service")) {
			webView.loadUrl("file:///android_asset/terms.htm");
		} else {
			webView.loadUrl("file:///android_asset/privacy.htm");
		}
		okButton = (Button) v.findViewById(R.id.ok_button);
		okButton.setOnClickListener(this);
		return v;
	}
}
