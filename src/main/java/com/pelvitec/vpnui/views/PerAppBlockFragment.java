/*
 * Lists the tracker domains recorded for one app over a time range, with the app header, a blocked
 * count and rows that toggle on tap. onAttach keeps the activity as the listener if it implements
 * BlockChangeListener. onCreateView reads the arguments and builds the adapter; onActivityCreated
 * starts loader 0, and onLoadFinished fills the list and the count. After a pause, onResume calls
 * reload, which clears the list and forces a new load when the listener reports changes or the
 * loader has expired. adapter and listener are package-visible so ListItemClickListener can use
 * them.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.adapters.CookieBlockAdapter;
import com.pelvitec.vpnui.loaders.CookieLoader;
import com.pelvitec.vpnui.util.ListItem;

import java.util.ArrayList;
import java.util.List;

public final class PerAppBlockFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<CookieBlockedInfo>> {
    private BillingPeriod timeRange = null;
    private String packageName = null;
    CookieBlockAdapter adapter = null;
    private ListView listView = null;
    private TextView blockedLabel = null;
    private ProgressBar progressBar = null;
    private boolean paused = false;
    private CookieLoader loader = null;
    BlockChangeListener listener = null;

    public final void reload() {
        // && binds tighter than ||, so an expired loader reloads even without a listener. loader
        // is set from initLoader in onActivityCreated, which has run by the time onResume calls this.
        if (listener != null && listener.hasChanges() || loader.isExpired()) {
            // Old rows are cleared first, so stale data is not shown while the forced load runs.
            adapter.setCookies(new ArrayList<CookieBlockedInfo>());
            progressBar.setVisibility(View.VISIBLE);
            loader.forceLoad();
            if (listener != null) {
                listener.reloadData();
            }
        }
    }

    /**
     * Takes effect only if called before onCreateLoader, and onCreateView overwrites timeRange
     * from the arguments, so an earlier call is replaced.
     */
    public final void setTimeRange(BillingPeriod tr) {
        timeRange = tr;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader returns the existing loader when id 0 is reused, so loader is set even when
        // onCreateLoader is not called again.
        loader = (CookieLoader) getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the interface leaves listener null; the fragment
            // then works without callbacks.
            listener = (BlockChangeListener) activity;
        } catch (ClassCastException ignore) {
        }
    }

    @Override
    public final Loader<List<CookieBlockedInfo>> onCreateLoader(int id, Bundle args) {
        loader = new CookieLoader(getActivity(), timeRange, packageName);
        return loader;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The key for the time range comes from a string resource, while the package key is a
        // literal.
        timeRange = (BillingPeriod) args.getSerializable(getString(R.string.arg));
        packageName = args.getString("key_pkg_name");
        View v = inflater.inflate(R.layout.fragment_per_app_block, container, false);
        listView = (ListView) v.findViewById(R.id.list_day);
        ListItem listItem = PackageInfoCache.getInstance().getCachedInfo(packageName);
        TextView titleView = (TextView) v.findViewById(R.id.package_name);
        if (titleView != null) {
            titleView.setText(listItem != null ? listItem.getTitle() : packageName);
        }

        ImageView appIcon = (ImageView) v.findViewById(R.id.app_icon);
        appIcon.setImageDrawable(listItem != null ?
                listItem.getIcon() :
                getResources().getDrawable(android.R.drawable.sym_def_app_icon));

        blockedLabel = (TextView) v.findViewById(R.id.blocked_text_label);
        if (blockedLabel != null) {
            // Stays empty until the first load finishes.
            blockedLabel.setText("");
        }

        adapter = new CookieBlockAdapter(getActivity(), new ArrayList<CookieBlockedInfo>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListItemClickListener(this));
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public final void onLoadFinished(Loader<List<CookieBlockedInfo>> loader,
            List<CookieBlockedInfo> data) {
        progressBar.setVisibility(View.GONE);
        // An empty list always shows 0; otherwise the loader's total is used, so 3 rows with a
        // total of 5 show 5.
        int blocked = (data.size() > 0) ? ((CookieLoader) loader).getTotalBlocked() : 0;
        blockedLabel.setText(blocked + " " + getString(R.string.trackers_blocked));
        adapter.setCookies(data);
    }

    @Override
    public final void onLoaderReset(Loader<List<CookieBlockedInfo>> loader) {
        // Clears the rows so the adapter keeps no data from the reset loader.
        adapter.setCookies(new ArrayList<CookieBlockedInfo>());
    }

    @Override
    public final void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only resumes that follow a pause call reload; the first resume relies on the load that
        // onActivityCreated started.
        if (paused) {
            paused = false;
            reload();
        }
    }
}
