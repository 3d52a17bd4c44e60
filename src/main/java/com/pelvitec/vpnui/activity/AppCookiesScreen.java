/*
 * Presents per-app cookie data as swipeable pages, with one action bar tab per page. The tab count
 * and titles come from CookiesPagerAdapter, and selecting a tab moves the ViewPager. Page changes
 * are handed to CookiesPageChangeListener together with the action bar. As a BlockChangeListener
 * it holds one flag: onBlockChanged sets it, reloadData clears it and hasChanges reports it.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.facebook.AppEventsLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.views.PerAppBlockFragment;
import com.pelvitec.vpnui.views.BillingPeriod;
import com.pelvitec.vpnui.views.BlockChangeListener;

public class AppCookiesScreen extends FragmentActivity implements
		ActionBar.TabListener, BlockChangeListener {

	private CookiesPagerAdapter pagerAdapter = null;
	ViewPager viewPager = null;
	String pkgName = null;
	private boolean pagingLocked = false;

	// Builds the cookie page for the given time filter and the screen's package
	static Fragment createCookieFragment(final AppCookiesScreen screen,
			final BillingPeriod timeFilter) {
		// The time filter is set both directly on the fragment and in its arguments, keyed by the
		// text of the arg string resource. The package name is read from the screen, so onCreate
		// must have stored it first.
		final PerAppBlockFragment fragment = new PerAppBlockFragment();
		fragment.setTimeRange(timeFilter);
		final Bundle args = new Bundle();
		args.putSerializable(screen.getString(R.string.arg), timeFilter);
		args.putString("key_pkg_name", screen.pkgName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final boolean hasChanges() {
		// True from the first block change until reloadData is called.
		return pagingLocked;
	}

	@Override
	public final void onBlockChanged() {
		this.pagingLocked = true;
	}

	@Override
	public final void reloadData() {
		this.pagingLocked = false;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main_swipe);
		// Read before the adapter is built, since createCookieFragment copies this value into each
		// page.
		this.pkgName = this.getIntent().getStringExtra("key_pkg_name");
		final ActionBar actionBar = this.getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// init pager
		this.pagerAdapter = new CookiesPagerAdapter(this,
				this.getSupportFragmentManager());
		this.viewPager = (ViewPager) this.findViewById(R.id.pager_home);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager
				.setOnPageChangeListener(new CookiesPageChangeListener(this,
						actionBar));
		// add tabs
		final int c = this.pagerAdapter.getCount();

		// Tabs are added in page order, so tab position i matches page i; onTabSelected relies on
		// that.
		for (int i = 0; i < c; i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(this.pagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab,
			final FragmentTransaction fragmentTransaction) {
		// no-op

	}

	@Override
	public void onTabSelected(final ActionBar.Tab tab,
			final FragmentTransaction fragmentTransaction) {
		this.viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab,
			final FragmentTransaction fragmentTransaction) {
		// no-op

	}

}
