package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.ad.AdState;
import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.ListItem;
import com.pelvitec.vpnui.views.AdStatsFragment;

import java.util.List;

/**
 * List Adapter that maps info about a given app's ad traffic to the list row
 *
 */
public final class AdListAdapter extends BaseAdapter {
    private Activity activity = null;
    private List<AppADInfo> ads = null;
    /**
     * Static and overwritten by every new adapter, so all instances use the last inflater
     * assigned.
     */
    private static LayoutInflater inflater = null;
    /**
     * Largest ad or blocked count over all apps, so rows in either state share one scale.
     */
    private int maxValue = 0;
    /**
     * Largest app total in bytes; the data bar uses it in KiB.
     */
    private long maxTotal = 0;
    private int mode = 0;
    private AdStatsFragment callback;

    private AdState defaultState = AdState.Mark;

    public AdListAdapter(Activity activity, List<AppADInfo> ads, int mode) {
        super();
        this.activity = activity;
        this.ads = ads;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }


    public final void setCallback(AdStatsFragment callback) {
        this.callback = callback;
    }

    /**
     * Copies the new items into the existing list, then recomputes both bar scales.
     */
    public final void setAds(List<AppADInfo> ads, int mode) {
        this.mode = mode;
        this.ads.clear();
        this.ads.addAll(ads);
        int limit=0;
        for(AppADInfo item:this.ads) {
            // Both counts feed the limit so a row toggled between Block and Mark stays on scale;
            // counts 12 and 30 give 30.
            limit=Math.max(item.getAdCount(), limit);
            limit=Math.max(item.getBlockedCount(), limit);
        }
        maxValue=limit;

        long maxTotalAppBytes=0;
        for(AppADInfo item:this.ads) {
            maxTotalAppBytes=Math.max(item.getAppTotalBytes(), maxTotalAppBytes);
        }
        maxTotal =  maxTotalAppBytes;

        this.notifyDataSetChanged();
    }

    public final int getCount() {
        return ads.size();
    }

    public final Object getItem(int position) {
        // Returns the package name, not the AppADInfo.
        return ads.get(position).getAppName();
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (convertView == null) {
            result = this.inflater.inflate(R.layout.ad_list_row, null);
        }

        // Find each component of the view based on the row template
        Button tv_title = ManagedViewFinder.findView(result, R.id.left_region);
        Button img_toggle = ManagedViewFinder.findView(result, R.id.right_region);

        ImageView scan_block = ManagedViewFinder.findView(result, R.id.scan_or_block);
        ImageView appIcon = ManagedViewFinder.findView(result, R.id.list_image);
        TextView title = ManagedViewFinder.findView(result, R.id.title);
        TextView numAds = ManagedViewFinder.findView(result, R.id.txt_ads_blocked);
        ProgressBar adsProgressBar = ManagedViewFinder.findView(result, R.id.blocked_ads_bar);
        TextView txtAdsDataused = ManagedViewFinder.findView(result, R.id.ads_data_text);
        TextView txtSlash = ManagedViewFinder.findView(result, R.id.slash);
        TextView txtTotalData = ManagedViewFinder.findView(result, R.id.total_data_text);
        ProgressBar totalDataUsedProgressBar = ManagedViewFinder.findView(result, R.id.data_used_bar);

        // Grab the current ad info
        AppADInfo app = this.ads.get(position);
        String pkgName = app.getAppName();

        // Get package information to retrieve application info
        PackageInfoCache cache = PackageInfoCache.getInstance();
        ListItem li = cache.getCachedInfo(pkgName);
        title.setText(null == li ? pkgName : li.getTitle());
        appIcon.setImageDrawable(li == null ? this.activity.getResources().getDrawable(android.R.drawable.sym_def_app_icon) : li.getIcon());

        ServiceApiManager apiMan = ServiceApiManager.getInstance();
        AdCfg cfg = null;
        boolean lookupFailed = false;
        try {
            // A failed lookup leaves cfg null; the row shows the default state but nothing is stored.
            cfg = apiMan.getAdConfig(pkgName);
        } catch (Exception e) {
            lookupFailed = true;
            e.printStackTrace();
        }

        // Without a config, register the app with the default state
        AdState state = null;
        // With no config the row shows the default state and the app is registered with it unless
        // the lookup failed; a failed apply is only logged.
        if (cfg == null) {
            state = defaultState;

            cfg = new AdCfg();
            cfg.setName(pkgName);
            cfg.setState(state);
            try {
                if (!lookupFailed) {
                    apiMan.applyAdConfig(cfg);
                }
            } catch (Exception e) {
                Log.w("Open Channel", "Failed to register app in ad manager");
                e.printStackTrace();
            }
        }
        else {
            state = cfg.getState();
        }
        int progValue = 0;

        progValue = state == AdState.Block ? app.getBlockedCount() : app.getAdCount();

        adsProgressBar.setMax(this.maxValue);
        // The ads bar uses only its primary progress.
        adsProgressBar.setSecondaryProgress(0);

        // Block shows the blocked count; any other state shows the ad count.
        updateProgress(result.getContext(), state, app, adsProgressBar, numAds);
        setIconForState(result.getContext(),state, scan_block);

        // Zero bytes print as a literal "0 B" without calling the formatter.
        String adData = app.getAdBytes() == 0 ? "0 B" : Formatter.formatShortFileSize( activity, app.getAdBytes());
        txtAdsDataused.setText(String.format("%s %s ", adData,activity.getString(R.string.of_ads)));

        txtSlash.setText(" /");

        String totalAppData = app.getAppTotalBytes() == 0 ? "0 B" : Formatter.formatShortFileSize( activity, app.getAppTotalBytes());
        txtTotalData.setText(String.format(" %s %s", totalAppData, activity.getString(R.string.total)));

        // Bytes are divided by 1024 to fit int progress; 5,242,880 bytes become 5120, and totals
        // under 1 KiB show as 0.
        totalDataUsedProgressBar.setMax( (int)(maxTotal/1024) );
        // The primary layer is the ad share, drawn over this app's total on the secondary layer.
        totalDataUsedProgressBar.setSecondaryProgress( (int)(app.getAppTotalBytes()/1024));
        totalDataUsedProgressBar.setProgress( (int)(app.getAdBytes()/1024));


        // Listeners are rebuilt on every bind, so their captured views and data belong to this
        // row's current item.
        tv_title.setOnClickListener(new AdRulesClickListener(this, pkgName,  result.getContext(), app));
        img_toggle.setOnClickListener(new AdToggleClickListener(this, pkgName, result.getContext(), scan_block, adsProgressBar, numAds, app));

        return result;
    }

    /**
     * Update the data in the ad list.
     * @param context The context associated with the view.
     * @param state The state of the ad to reflect.
     * @param info Ad data used/blocked
     * @param bar ProgressBar to update to reflect the ad count
     * @param label Text showing the ad count
     */
    static void updateProgress(Context context,
                                       AdState state,
                                       AppADInfo info,
                                       ProgressBar bar,
                                       TextView label) {
        // Any state other than Block reads the ad count and the scanned label.
        int progValue = state == AdState.Block ? info.getBlockedCount() : info.getAdCount();
        bar.setProgress(progValue);
        label.setText(progValue + " " + context.getString(state == AdState.Block ? R.string.ads_blocked : R.string.ads_scanned));
    }

    /**
     * Update the ad icon.
     *
     * @param context The context associated with the view.
     * @param state The state of the ad to reflect.
     * @param iconView The ImageView to contain the image.
     */
    static void setIconForState(Context context, AdState state, ImageView iconView) {
        Drawable icon = null;
        // Only Block gets the blocked icon; Mark and any other state show the scan icon.
        if (state == AdState.Block) {
            icon = context.getResources().getDrawable(R.drawable.ad_blocked);
        } else {
            icon = context.getResources().getDrawable(R.drawable.radar_scan);
        }
        iconView.setImageDrawable(icon);
    }
}
