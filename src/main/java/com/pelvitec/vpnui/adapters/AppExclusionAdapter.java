/*
 * Backs a list of apps whose per-app State is shown as a checkbox and an enabled/disabled label,
 * with rows rendered only for the SSL_intercept type. Each bind attaches a new
 * ExclusionToggleListener, which flips the app's state, pushes it to the service manager and calls
 * back into this adapter to refresh. The allEnabled flag, set at construction or through
 * setAllEnabled, both answers areAllItemsEnabled and gates whether rows react to clicks.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.ListItem;

import java.util.List;

/**
 * Adapter class for  list of application exclusions.
 *
 */
public final class AppExclusionAdapter extends BaseAdapter {
    private Activity activity = null;
    private List<App> apps = null;
    private TYPE type;
    private static LayoutInflater inflater = null;
    private Boolean enabled = true;
    /**
     * Read directly by ExclusionToggleListener, which ignores clicks while this is false.
     */
    boolean allEnabled = true;

    /**
     *
     * @param activity the activity hosting the list
     * @param apps the list of apps to exclude
     * @param type the type of exclusion
     * @param aE signify if all list items are enabled; @see Adapter.areAllItemsEnabled
     */
    public AppExclusionAdapter(Activity activity, List<App> apps, TYPE type, boolean aE) {
        super();
        this.activity = activity;
        this.apps = apps;
        this.type = type;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        allEnabled = aE;
    }

    private String getCompressionLabel(boolean enabled) {
        Resources resources = activity.getResources();
        return resources.getString(enabled ? R.string.compression_enabled : R.string.compression_disabled);
    }

    /**
     * Set the list of apps
     * @param apps the apps to show
     */
    public final void setApps(List<App> apps) {
        // The list reference is replaced rather than copied, so later changes the caller makes to
        // it show on the next refresh.
        this.apps = apps;
        this.notifyDataSetChanged();
    }

    public final void setAllEnabled(boolean aE) {
        allEnabled = aE;
        this.notifyDataSetChanged();
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return allEnabled;
    }

    @Override
    public final int getCount() {
        return this.apps.size();
    }

    @Override
    public final Object getItem(int i) {
        // Returns the position itself rather than the App; callers needing the app must index the
        // list.
        return i;
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View convertView, ViewGroup viewGroup) {
        View vi = convertView;

        // Rows are built only for SSL_intercept; other types produce no view.
        if (this.type == TYPE.SSL_intercept) {
            if (convertView == null) {
                vi = inflater.inflate(R.layout.exclusion_list_row, null);
            }
            CheckBox mExclusionCheckBox = IndexedViewFinder.findView(vi, R.id.exclusion_checkbox);
            TextView title = IndexedViewFinder.findView(vi, R.id.title);
            ImageView imgIcon = IndexedViewFinder.findView(vi, R.id.list_image);
            TextView txtCompression = IndexedViewFinder.findView(vi,R.id.artist);
            // Row interaction follows allEnabled and is re-applied on every bind, so recycled rows
            // pick up changes from setAllEnabled.
            vi.setClickable(this.allEnabled);
            vi.setFocusable(this.allEnabled);
            vi.setEnabled(this.allEnabled);

            // get App info from the cache, using pkg name
            App app = this.apps.get(i);
            PackageInfoCache cache = PackageInfoCache.getInstance();
            ListItem li = cache.getCachedInfo(app.getName());
            title.setText(li == null ? app.getName() : li.getTitle());

            // Falls back to the platform default app icon when the cache has no entry or the entry
            // has no icon.
            imgIcon.setImageDrawable((li != null && li.getIcon() != null) ? li.getIcon() : this.activity.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
            boolean exclusionChecked = app.getState() == State.Enabled;
            txtCompression.setText(getCompressionLabel(exclusionChecked));
            mExclusionCheckBox.setChecked(exclusionChecked);
            // The checkbox ignores direct taps; the row's click listener toggles it instead.
            mExclusionCheckBox.setClickable(false);

            // Both labels are resolved now, so the listener can switch text without its own
            // resources access.
            vi.setOnClickListener(new ExclusionToggleListener(this, this.type, app, this.getCompressionLabel(true), this.getCompressionLabel(false)));

        } else {
            vi = null;
        }

        return vi;
    }
}
