/*
 * Puts one fragment into R.id.fragment_container when its action-bar tab is chosen. With
 * useReplace false, the first selection adds the fragment, later selections show it and
 * unselection hides it, so the instance stays attached between tabs. The replace/remove path
 * applies only when useReplace is true.
 */
package com.pelvitec.vpnui.views;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.pelvitec.oc.R;

public class FragmentTabListener implements ActionBar.TabListener {

    private Fragment fragment;
    private boolean useReplace = false;
    /**
     * Cleared after the first add, so the fragment is added to the container only once and then
     * only shown or hidden.
     */
    private boolean firstShow = true;

    public FragmentTabListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        if (useReplace) {
            transaction.replace(R.id.fragment_container, fragment);
        } else {
            if (firstShow) {
                transaction.add(R.id.fragment_container, fragment);
                firstShow = false;
            } else {
                transaction.show(fragment);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        if (useReplace) {
            transaction.remove(fragment);
        } else {
            transaction.hide(fragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }
};
