/*
 * Supplies the cookies screen with two pages: position 0 covers the last day and position 1 the
 * last week. Each page fragment comes from AppCookiesScreen.createCookieFragment, and each title
 * comes from a string resource.
 */
package com.pelvitec.vpnui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvitec.oc.R;
import com.pelvitec.vpnui.views.BillingPeriod;

final class CookiesPagerAdapter extends FragmentPagerAdapter {

	final AppCookiesScreen screen;

	public CookiesPagerAdapter(AppCookiesScreen appCookiesScreen,
			FragmentManager supportFragmentManager) {
		super(supportFragmentManager);
		this.screen = appCookiesScreen;
	}

	@Override
	public final int getCount() {
		// Fixed at two, and getItem and getPageTitle handle exactly positions 0 and 1.
		return 2;
	}

	@Override
	public final Fragment getItem(int position) {

		Fragment fragment = null;

		// FragmentPagerAdapter calls this only when no fragment with the page's tag exists yet.
		// Any position other than 0 or 1 returns null.
		switch (position) {
		case 0:
			fragment = AppCookiesScreen.createCookieFragment(screen, BillingPeriod.LASTDAY);
			break;
		case 1:

			fragment = AppCookiesScreen.createCookieFragment(screen, BillingPeriod.LASTWEEK);
			break;
		}

		return fragment;
	}

	@Override
	public final CharSequence getPageTitle(int position) {

		// Positions outside 0 and 1 get an empty title.
		String title = "";

		switch (position) {
		case 0:
			title = screen.getString(R.string.last_24_hours);
			break;
		case 1:

			title = screen.getString(R.string.last_week);
			break;
		}

		return title;
	}
}
