/*
 * Lets the FragmentTabListener base switch the fragment, then logs a content view for the privacy
 * policy tab.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.pelvitec.vpnui.views.FragmentTabListener;

final class PrivacyPolicyTabListener extends FragmentTabListener {
	final PrivacyPolicyTerms terms;

	PrivacyPolicyTabListener(PrivacyPolicyTerms termsAndPrivacy,
			Fragment fragment) {
		super(fragment);
		terms = termsAndPrivacy;
	}

	@Override
	public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		super.onTabSelected(tab, ft);
		AppEvents.logContentView("Provisioning", "Prov_PrivacyPolicy");
	}
}
