/*
 * Supplies the four pages of the first-install pager, in this order: battery, privacy and data
 * intro fragments, then the install terms fragment. As a state pager adapter it creates a new
 * fragment on each getItem call. The pager can destroy pages that move out of range, keeping only
 * their saved state.
 */
package com.pelvitec.vpnui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelvitec.vpnui.views.BatteryIntroFragment;
import com.pelvitec.vpnui.views.DataIntroFragment;
import com.pelvitec.vpnui.views.InstallTermsFragment;
import com.pelvitec.vpnui.views.PrivacyIntroFragment;

final class FirstInstallPagerAdapter extends FragmentStatePagerAdapter {
        final FirstInstallScreenActivity activity;

        public FirstInstallPagerAdapter(FirstInstallScreenActivity a, FragmentManager fm) {
            super(fm);
            activity = a;
        }


        /* (non-Javadoc)
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            // Must agree with the cases in getItem; a larger count would show extra battery intro
            // pages through the default branch.
            return 4;
        }

        /* (non-Javadoc)
         * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            switch(i) {
            case 0:
                fragment = new BatteryIntroFragment();
                break;
            case 1:
                fragment = new PrivacyIntroFragment();
                break;
            case 2:
                fragment = new DataIntroFragment();
                break;
            case 3:
                fragment = new InstallTermsFragment();
                break;
            default:
                // Out-of-range positions fall back to the first page instead of returning null.
                fragment = new BatteryIntroFragment();
            }
            return fragment;
        }

    }
