/*
 * Shows tracker rows, either tracker domains or apps depending on a TrackerType, each with a
 * title, blocked and allowed attempt counts, a progress bar scaled to the largest blocked count,
 * and a block or allow status. The static bindRow fills one row and takes the type, the scale and
 * the listeners as arguments. getView supplies these, creating a BlockToggleListener for the
 * status area and an OpenDetailListener for the row only for Cookie rows. activity, host and
 * callback are package-visible because those listeners read them, and setItems recomputes the
 * scale before rebinding.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.asimov.ocengine.common.CookieSummary;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.ListItem;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.List;

/**
 * Adapter class to provide a list of cookies with the modes
 * 
 * 
 */
public final class TrackerListAdapter extends BaseAdapter {
        /** LayoutInflater */
        private static LayoutInflater inflater = null;
        /**
         * Largest blocked count in infos, recomputed by the constructor and by setItems.
         */
        private int maxCount = 0;
        
        /**
         * Read by BlockToggleListener for strings and by OpenDetailListener to start the detail
         * screen.
         */
        Activity activity;
        
        /**
         * Passed to CookieDetailActivity when a row is opened; null until setHost.
         */
        BillingPeriod host;
        
        /**
         * Called by BlockToggleListener after each toggle; it may stay null.
         */
        BlockStateListener callback;

        /**
         * Fixed at construction; it decides both how rows are filled and which listeners getView
         * creates.
         */
        private TrackerType type = TrackerType.Cookie;

        private List<CookieSummary> infos;

        /**
         * Constructor
         */
        public TrackerListAdapter(Activity context,
                        List<CookieSummary> infos, TrackerType type) {
                this.activity = context;
                this.infos = infos;
                // infos must not be null here, since computeMaxCount iterates over it.
                maxCount = computeMaxCount();

                this.type = type;
                // The inflater is static, so each new adapter replaces the one shared by every
                // instance.
                inflater = (LayoutInflater) this.activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        private int computeMaxCount() {
                int cnt = 0;
                for (CookieSummary cb : this.infos) {
                        // Example: counts 0, 4 and 12 give 12; an empty list gives 0.
                        cnt = Math.max(cb.getBlockedCount(), cnt);
                }
                return cnt;
        }
        
        /**
         * 
         * @param context
         * @param itemView
         * @param info
         * @param maxCount
         * @param l1
         * @param l2
         */
        public static void bindRow(TrackerType type, Context context, View itemView, CookieSummary info,
        		int maxCount, View.OnClickListener l1, View.OnClickListener l2) {

        	 ImageView image_icon = (ImageView) ViewFinder.findCachedView(itemView, R.id.imageViewAppIcon);
        	 TextView title = (TextView) ViewFinder.findCachedView(itemView, R.id.title);


             TextView savings = (TextView) ViewFinder .findCachedView(itemView, R.id.saved_battery);
             TextView tvAllowed = (TextView) ViewFinder.findCachedView(itemView, R.id.textViewAllowed);
             ProgressBar pr = (ProgressBar) ViewFinder.findCachedView(itemView, R.id.savings_bar);
             // Looked up with a plain findViewById on each bind, not through ViewFinder.
             View blockStatusContainer = itemView.findViewById(R.id.blockStatusContainer);

             // Cookie rows hide the app icon and show the domain key. App rows look the domain up
             // in PackageInfoCache for a title and icon, and hide the block status area.
             if (type == TrackerType.Cookie) {
                     image_icon.setVisibility(View.GONE);
                     title.setText(info.getDomainKey());

             } else {
            	 	// Cache lookup
                     ListItem cached = PackageInfoCache.getInstance().getCachedInfo(info.getDomain());
                     title.setText(cached == null ? info.getDomain() : cached.getTitle());
                     image_icon.setImageDrawable(cached == null || cached.getIcon() == null ? context
                                     .getResources().getDrawable(
                                                     android.R.drawable.sym_def_app_icon)
                                                     : cached.getIcon());
                     // App rows therefore have no visible block toggle.
                     blockStatusContainer.setVisibility(View.GONE);
             }
             // Set for both types; getView passes null here for App rows.
             blockStatusContainer.setOnClickListener(l1);

             // Hidden when no attempts were allowed, so a recycled row never keeps a stale count.
             if (info.getAllowedCount() == 0) {
                     tvAllowed.setVisibility(View.GONE);
             } else {
                     tvAllowed.setVisibility(View.VISIBLE);
                     tvAllowed.setText(info.getAllowedCount() + " attempts allowed");
             }
             
             CheckBox block_icon = (CheckBox) ViewFinder.findCachedView(itemView,
                             R.id.blockIcon);
             TextView block_status = (TextView) ViewFinder.findCachedView(itemView,
                             R.id.blockStatus);

             int blockedCount = info.getBlockedCount();
             savings.setText(blockedCount + " "
                             + context.getString(R.string.attempts_blocked));
             // A maxCount of 0 scales the bar to this row's own count, so any nonzero count fills
             // it. Example: maxCount 20 with 5 blocked shows a quarter-full bar.
             pr.setMax(maxCount == 0 ? blockedCount : maxCount);
             pr.setSecondaryProgress(0);
             pr.setProgress(blockedCount);

             // State 0 means blocked
             boolean state = info.getCurrentState() == 0 ? true
                             : false;
             block_icon.setChecked(state);
             block_status.setText(context
                             .getString(state ? R.string.state_block : R.string.state_allow));
             // The checkbox only displays the state; toggling goes through l1 on the status
             // container.
             block_icon.setClickable(false);
             // l2 is null for App rows built by getView.
             itemView.setOnClickListener(l2);
             
        }

  	    public void setCallback(BlockStateListener callback) {
	                this.callback = callback;
	        }

        public void setHost(BillingPeriod host) {
            this.host = host;
    }
        
        public void setItems(List<CookieSummary> infos) {
                this.infos = infos;
                // Recomputed before the rebind so that the bars use the new list's scale.
                maxCount = computeMaxCount();
                this.notifyDataSetChanged();
        }

        /**
         * {@inheritDoc}
         */
        public int getCount() {
                return infos.size();
        }

        public Object getItem(int position) {
                return infos.get(position);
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

                CookieSummary cbi = infos.get(position);
                // Both stay null for App rows, so those rows get no click handling.
                View.OnClickListener l1 = null;
                View.OnClickListener l2 = null;
                
                // Listeners for a cookie
                if ( type == TrackerType.Cookie ) {
                	// Created on each bind and tied to this row's CookieSummary, so a recycled
                	// view acts on the item it currently shows.
                	l1 = new BlockToggleListener(this, cbi);
                	l2 = new OpenDetailListener(this, cbi);
                }
                
                bindRow(this.type, activity, itemView, cbi, maxCount, l1, l2);
                return itemView;
        }
        
}
