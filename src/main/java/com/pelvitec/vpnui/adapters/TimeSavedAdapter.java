/*
 * Lists each app's time saved and time used, with a title and icon from the package info cache and
 * a two-layer bar comparing used against used plus saved. setItems replaces the list, recomputes
 * the largest used-plus-saved total as the shared bar maximum and refreshes, so every row is
 * scaled against the same maximum. The constructor alone leaves that maximum at zero.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.Duration;
import com.pelvitec.vpnui.util.ListItem;

import java.util.List;

public final class TimeSavedAdapter extends BaseAdapter {
    private Activity activity = null;
    private List<AppTimeSavedDetail> items = null;
    private static LayoutInflater inflater = null;
    /**
     * Largest savedMinutes plus usedMinutes across items; with items of 30+10 and 50+20 it is 70.
     */
    private int maxTraffic = 0;

    public TimeSavedAdapter(Activity activity, List<AppTimeSavedDetail> items) {
        super();
        this.activity = activity;
        this.items = items;
        // The inflater is static and is reassigned by each new adapter.
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setItems(List<AppTimeSavedDetail> items) {
        this.items = items;
        int result=0;

        for(AppTimeSavedDetail item:this.items) {

            result = Math.max((item.savedMinutes + item.usedMinutes), result);

        }
        maxTraffic = result;
        this.notifyDataSetChanged();
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        // getItem yields the package name string, not the detail object.
        return items.get(position).packageName;
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (convertView == null) {
            // Reused rows keep their cached child views through the tag map set by TagViewFinder.
            result = this.inflater.inflate(R.layout.list_row, null);
        }
        TextView title = TagViewFinder.findView(result, R.id.title);
        TextView saved_battery = TagViewFinder.findView(result, R.id.saved_battery);
        TextView used_battery = TagViewFinder.findView(result, R.id.used_battery);
        ProgressBar saved_ProgressBar = TagViewFinder.findView(result, R.id.savings_bar);
        ImageView appIcon = TagViewFinder.findView(result, R.id.list_image);
        AppTimeSavedDetail item = items.get(position);
        String itemName = item.packageName;
        PackageInfoCache cache = PackageInfoCache.getInstance();
        ListItem li = cache.getCachedInfo(itemName);
        // Unknown packages show the raw package name.
        title.setText(li != null ? li.getTitle() : itemName);

        Duration savedBatt = new Duration(item.savedMinutes);
        Duration usedBatt = new Duration(item.usedMinutes);

        saved_battery.setText(savedBatt.toString());
        used_battery.setText(usedBatt.toString());
        // Primary layer shows used, drawn over used+saved on the secondary layer, against the
        // largest total; with max 100, used 20 and saved 40 fill 20 and 60.
        saved_ProgressBar.setMax(maxTraffic);
        saved_ProgressBar.setSecondaryProgress(item.usedMinutes + item.savedMinutes);
        saved_ProgressBar.setProgress(item.usedMinutes);
        // The default app icon is used only when there is no cache entry; an entry with a null
        // icon sets a null drawable.
        appIcon.setImageDrawable((li == null) ? this.activity.getResources().getDrawable(android.R.drawable.sym_def_app_icon) : li.getIcon());
        return result;
    }
}
