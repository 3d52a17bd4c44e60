/*
 * Shows blocked-cookie domains as read-only rows, each with the domain name, a blocked-attempt
 * count, a bar scaled to the largest count in the list, and a block or allow status. setCookies
 * replaces the list, recomputes that largest count and triggers a rebind. getView reuses or
 * inflates tracker_exclusion_list_row and fills it through CookieListViewFinder's cached lookups.
 * No click handling is attached to the rows.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;
import com.pelvitec.oc.R;

import java.util.List;

/**
 * Adapter class to provide a list of cookies with the modes
 * 
 * 
 */
public final class CookieBlockAdapter extends BaseAdapter {
        /** LayoutInflater */
        private static LayoutInflater inflater = null;
        /**
         * Largest blocked count in the list. Only setCookies sets it, so after construction alone
         * it is 0.
         */
        private int maxCount = 0;
        
        private Activity activity;

        /** List of cookies */
        private List<CookieBlockedInfo> cookies;

        /**
         * Constructor
         */
        public CookieBlockAdapter(Activity i_context,
                        List<CookieBlockedInfo> i_cookies) {
                activity = i_context;
                cookies = i_cookies;

                // The inflater is static, so each new adapter replaces the one shared by every
                // instance.
                inflater = (LayoutInflater) activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * @param cookies the cookies to set
         */
        public void setCookies(List<CookieBlockedInfo> cookies) {
                this.cookies = cookies;
                int max = 0;
                for (CookieBlockedInfo cb : this.cookies) {
                        // Example: counts 3, 10 and 7 give 10, so the row with 7 fills 70% of its
                        // bar; an empty list gives 0.
                        max = Math.max(cb.getBlockedCount(), max);
                }
                maxCount = max;
                this.notifyDataSetChanged();
        }

        /**
         * {@inheritDoc}
         */
        public int getCount() {
                return cookies.size();
        }

        public Object getItem(int position) {
                // Returns the CookieBlockedInfo itself, while getItemId returns only the index.
                return cookies.get(position);
        }

        public long getItemId(int position) {
                return position;
        }

        /**
         * {@inheritDoc}
         */
        public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                if (itemView == null) {
                        itemView = inflater.inflate(R.layout.tracker_exclusion_list_row,
                                        null);
                }

                TextView title = CookieListViewFinder.findCachedView(itemView, R.id.title);
                TextView savings = CookieListViewFinder.findCachedView(itemView, R.id.saved_battery);
                ProgressBar pr = CookieListViewFinder.findCachedView(itemView, R.id.savings_bar);
                CheckBox block_icon = CookieListViewFinder.findCachedView(itemView, R.id.blockIcon);
                TextView block_status = CookieListViewFinder.findCachedView(itemView, R.id.blockStatus);
                
                CookieBlockedInfo cbi = cookies.get(position);
                String domainName = cbi.getDomainName();
                title.setText(domainName);
                int blockedCount = cbi.getBlockedCount();
                savings.setText(blockedCount + " "
                                + activity.getString(R.string.attempts_blocked));
                // ProgressBar limits progress to max, so while maxCount is still 0 every bar shows
                // empty.
                pr.setMax(maxCount);
                // Resets any secondary progress left on a recycled row.
                pr.setSecondaryProgress(0);
                pr.setProgress(blockedCount);
                
                // State 0 means blocked
                boolean state = cbi.getCurrentState()==0?true:false;
                // Set on every bind because a recycled row keeps its old checked state.
                block_icon.setChecked(state);
                block_status.setText(activity.getString(state?R.string.state_block:R.string.state_allow));
                // Not clickable, so the box only displays the state.
                block_icon.setClickable(false);
                
                return itemView;
        }
}
