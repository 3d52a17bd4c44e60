/*
 * Shows the terms of service and the privacy policy as two action-bar tabs. Each tab is backed by
 * its own TermsPrivacyFragment, which is told which document to show through a "type" argument.
 * The launching Intent's "type" extra picks the tab selected first and the analytics event logged.
 * Starting and stopping the screen are logged as foreground and background events.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.views.TermsPrivacyFragment;

public class PrivacyPolicyTerms extends Activity {

	ActionBar.Tab termsTab, policyTab;
	/**
	 * Two separate fragment instances are needed because each tab's listener shows its own
	 * fragment with its own arguments.
	 */
	Fragment termsFragment = new TermsPrivacyFragment();
	Fragment policyFragment = new TermsPrivacyFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");

		setContentView(R.layout.activity_terms_tab);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		termsTab = actionBar.newTab().setText(R.string.terms_of_service);
		Bundle bundleTerms = new Bundle();
		bundleTerms.putString("type", "terms_of_service");
		// The argument value must match the document names used elsewhere, the same strings OC
		// passes as the type extra.
		termsFragment.setArguments(bundleTerms);

		policyTab = actionBar.newTab().setText(R.string.privacy_policy);
		Bundle bundlePolicy = new Bundle();
		bundlePolicy.putString("type", "privacy_policy");
		policyFragment.setArguments(bundlePolicy);

		// Create a tab listener that is called when the user changes tabs.
		ActionBar.TabListener tabListenerTerms = new TermsTabListener(this,
				termsFragment);

		ActionBar.TabListener tabListenerPolicy = new PrivacyPolicyTabListener(
				this, policyFragment);

		// Add the listener to the action bar.
		termsTab.setTabListener(tabListenerTerms);
		policyTab.setTabListener(tabListenerPolicy);

		// Tabs are added terms first, so terms is the leftmost tab whichever one is selected
		// below.
		actionBar.addTab(termsTab);
		actionBar.addTab(policyTab);

		// Any value other than terms_of_service, including privacy_policy, selects the policy tab
		// and logs the policy event.
		if (type.equals("terms_of_service")) {
			actionBar.selectTab(termsTab);
			AppEvents.logContentView("Provisioning", "Prov_Terms");
		} else {
			actionBar.selectTab(policyTab);
			AppEvents.logContentView("Provisioning", "Prov_PrivacyPolicy");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppEvents.logContentView("Foreground", "Entering_Privacy_Terms_Screen");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppEvents.logContentView("Background", "Leaving_Privacy_Terms_Screen");
	}

}
