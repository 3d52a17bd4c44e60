/*
 * Feeds the home screen pager with four tabs, or five while the more-settings preference is on.
 * Each position maps to a HomeScreen fragment factory, a title and an icon. getCount re-reads the
 * preference on every call and notifies the pager when the count changes, so the fifth tab appears
 * or disappears without a new adapter.
 */
package com.pelvitec.vpnui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.views.BillingPeriod;

final class HomePagerAdapter extends FragmentPagerAdapter {
    final HomeScreen screen;

    /**
     * Last count reported; it starts at 0, so the first getCount call always differs and triggers
     * a notify.
     */
    private int currentCount = 0;

    public HomePagerAdapter(HomeScreen screen, FragmentManager fm) {
        super(fm);
        this.screen = screen;
    }

    /**
     * Positions 1 and 4 share the same drawable; any position outside 0 to 4 gets -1, which is not
     * a resource id.
     */
    public static int getIconResource(int position) {
        switch (position) {
            case 0:
                return R.drawable.icon01;
            case 1:
                return R.drawable.icon04;
            case 2:
                return R.drawable.icon02;
            case 3:
                return R.drawable.icon03;
            case 4:
                return R.drawable.icon04;
        }

        return -1;
    }


    /* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        int count = VpnPreferences.isMoreSettings(screen.getApplicationContext())? 5 : 4;
        if(count != currentCount) {
            currentCount = count;
            // Example: the preference is turned on while four tabs show, so count becomes 5
            // against a stored 4. The value is saved and the pager is notified, which makes it ask
            // getItem for position 4.
            notifyDataSetChanged();
        }
        
        return currentCount;
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;

        switch(i) {
        // Each position has a fixed fragment factory and period; only the data tab uses PLAN, the
        // others use LASTWEEK, and Protect takes none.
        case 0: fragment = HomeScreen.createSavingsFragment(screen, BillingPeriod.LASTWEEK); break;
        case 1: fragment = HomeScreen.createTrackerStatsFragment(screen, BillingPeriod.LASTWEEK); break;
        case 2: fragment = HomeScreen.createDataManagerFragment(screen, BillingPeriod.PLAN); break;
        case 3: fragment = HomeScreen.createQoeStatsFragment(screen, BillingPeriod.LASTWEEK); break;
        case 4: fragment = HomeScreen.createProtectFragment(); break;
        }

        // Positions outside 0 to 4 return null.
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // Positions outside 0 to 4 get an empty title.
        String title = "";

        switch(i) {
        case 0: title = screen.getString(R.string.tab_savings); break;
        case 1: title = screen.getString(R.string.tab_security); break;
        case 2: title = "Data"; break;
        case 3: title = "Experience"; break;
        case 4: title = "Protect"; break;
        }

        return title;
    }
}
