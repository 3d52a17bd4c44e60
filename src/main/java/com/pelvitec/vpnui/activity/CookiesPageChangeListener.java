/*
 * Keeps the two-page cookies screen in step when the user swipes. The fragment for the new page is
 * found by tag and reloaded, then the action bar's navigation selection moves to the same index.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.pelvitec.vpnui.util.VpnUtils;
import com.pelvitec.vpnui.views.PerAppBlockFragment;

final class CookiesPageChangeListener extends
		ViewPager.SimpleOnPageChangeListener {

	final AppCookiesScreen screen;
	final ActionBar actionBar;

	CookiesPageChangeListener(AppCookiesScreen appCookiesScreen,
			ActionBar actionBar) {
		super();
		this.screen = appCookiesScreen;
		this.actionBar = actionBar;
	}

	@Override
	public final void onPageSelected(int position) {
		// The tag comes from the pager id and the position, and must match the tag the fragment
		// manager gave the page when it was added.
		String tag = VpnUtils.switcherTag(screen.viewPager.getId(), position);
		Fragment fragment = screen.getSupportFragmentManager()
				.findFragmentByTag(tag);
		// The fragment is null when the page has not been created yet; then nothing is reloaded.
		// The cast requires every page to be a PerAppBlockFragment.
		if (fragment != null) {
			((PerAppBlockFragment) fragment).reload();
		}

		actionBar.setSelectedNavigationItem(position);

	}

}
