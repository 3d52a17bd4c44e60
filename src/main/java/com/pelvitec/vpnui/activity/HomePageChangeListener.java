/*
 * Keeps the action bar tabs in step with the home pager. When a page is selected it selects the
 * tab with the same index, logs the position and resumes that tab's fragment through HomeScreen.
 */
package com.pelvitec.vpnui.activity;

import android.app.ActionBar;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;

final class HomePageChangeListener extends SimpleOnPageChangeListener {
    final HomeScreen screen;
    final ActionBar actionBar;

    HomePageChangeListener(HomeScreen screen, ActionBar actionBar) {
        this.screen = screen;
        this.actionBar = actionBar;
    }
    @Override
    public void onPageSelected(int position) {
        // Assumes page positions and navigation item indexes match one to one.
        actionBar.setSelectedNavigationItem(position);
        HomeScreen.LOG.trace("onPageSelected position:" + position);
        HomeScreen.resumeTabFragment(screen, position);        
    }
}
