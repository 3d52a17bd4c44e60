/*
 * Shows per-app ad statistics for the last day or the last week, with one AppAdLoader per period
 * supplying the list and totals. loadPeriod is the one way to show a period: on first use it
 * creates that period's loader through the LoaderManager, it forces a reload when the cached
 * result has expired, and otherwise it applies the cached list at once. applyLoadedData writes the
 * list into the adapter and fills two total counters and an optional summary line. The static
 * shown field lets refreshStats reach the fragment whose view is up. Views are bound in
 * onCreateView, so loading needs that to have run first.
 */
package com.pelvitec.vpnui.views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.adapters.AdListAdapter;
import com.pelvitec.vpnui.loaders.AppAdLoader;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.ArrayList;
import java.util.List;

public final class AdStatsFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener
{
    /**
     * Ad totals from the last load. Both are reset to zero on every applyLoadedData and stay zero
     * when the list is empty or ad blocking is off.
     */
    private int totalSaved = 0;
    private int totalUsed;


    private AdListAdapter adapter = null;
    private ListView listView = null;
    /**
     * Period on screen. onCreateView sets it to LASTDAY before the first load, and setPeriod
     * changes it.
     */
    BillingPeriod period = null;
    private TextView totalUsedView = null;
    private TextView totalSavedView = null;
    private TextView statsView = null;
    /**
     * Ad block mode read from VpnUtils in onCreateView and passed to the adapter with every list.
     * Mode 0 also makes the statistics group not clickable.
     */
    private int displayMode = 0;
    private ProgressBar progressBar = null;
    private RelativeLayout statisticsGroup = null;

    /**
     * Set by onPause so that onResume reloads only after a real pause, not on the first resume
     * that follows onActivityCreated's own load.
     */
    private boolean paused = false;

    /**
     * One loader per period, stored by onCreateLoader. It stays null until that period is first
     * shown, which is how loadPeriod decides between creating a loader and reusing it.
     */
    private AppAdLoader lastDayLoader;
    private AppAdLoader lastWeekLoader;

    public static void placeholder(){}

    /**
     * The fragment whose view is up, for the static refreshStats; null while none is.
     */
    private static AdStatsFragment shown = null;

    /**
     * Reloads the shown range right away (e.g. after ad blocking was switched), bypassing the
     * loader's cache. Does nothing while no stats view is up.
     */
    public static void refreshStats()
    {
        AdStatsFragment fragment = shown;
        if (fragment == null || fragment.period == null) {
            return;
        }
        AppAdLoader loader = (fragment.period == BillingPeriod.LASTDAY) ? fragment.lastDayLoader : fragment.lastWeekLoader;
        // With no loader yet there is nothing cached, so the normal create path runs. Otherwise
        // forceLoad skips the expiry check that loadPeriod makes, and the new data comes back
        // through onLoadFinished.
        if (loader == null) {
            fragment.loadPeriod(fragment.period);
        } else {
            fragment.adapter.setAds(new ArrayList<AppADInfo>(), fragment.displayMode);
            fragment.progressBar.setVisibility(View.VISIBLE);
            loader.forceLoad();
        }
    }

    @Override
    public final void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);
        // Registers this fragment for refreshStats before the first load; onDestroyView clears it
        // again.
        shown = this;
        loadPeriod(period);
    }

    /**
     * Clears the rows and shows the progress bar, then gets data for the period. The loader id is
     * period.ordinal(), and onCreateLoader builds the day loader for id 0 and the week loader for
     * id 1, so these ids must match the ordinals of LASTDAY and LASTWEEK. Example: the first
     * switch to LASTWEEK finds lastWeekLoader null and calls initLoader(1, ...), and the data then
     * arrives in onLoadFinished. A later switch back to an unexpired loader calls applyLoadedData
     * at once with getCachedList().
     */
    final void loadPeriod(BillingPeriod period)
    {
        adapter.setAds(new ArrayList<AppADInfo>(), displayMode);
        progressBar.setVisibility(View.VISIBLE);

        if ((BillingPeriod.LASTDAY == period && lastDayLoader == null)||
            (BillingPeriod.LASTWEEK == period && lastWeekLoader == null))
        {
            getLoaderManager().initLoader(period.ordinal(), null, this);
        }
        else
        {
            AppAdLoader loader = (period == BillingPeriod.LASTDAY) ? lastDayLoader : lastWeekLoader;
            // An expired loader reloads in the background and reports through onLoadFinished, so
            // the progress bar stays up until then.
            if (loader.isExpired())
            {
                loader.forceLoad();
            }
            else
            {
                applyLoadedData(loader, loader.getCachedList());
            }
        }
    }

    ImageView timeButton;
    Drawable dayIcon;
    Drawable weekIcon;

    protected final void setPeriod(BillingPeriod r)
    {
        this.period = r;
    }

    @Override
    public final void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.statistics_group:
                break;
        }
    }

    @Override
    public final Loader<List<AppADInfo>> onCreateLoader(int id, Bundle bundle)
    {
        // Ids other than 0 and 1 leave this null.
        AppAdLoader loader = null;
        switch (id)
        {
            case 0:
                lastDayLoader = new AppAdLoader(getActivity(), BillingPeriod.LASTDAY);
                loader = lastDayLoader;
                break;

            case 1:
                lastWeekLoader = new AppAdLoader(getActivity(), BillingPeriod.LASTWEEK);
                loader = lastWeekLoader;
                break;
        }
        return loader;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View fragment = inflater.inflate(R.layout.fragment_ad_stats, container, false);

        listView = (ListView) fragment.findViewById(R.id.list_day);
        totalSavedView = (TextView) fragment.findViewById(R.id.txt_last_day_total_saved);
        totalUsedView = (TextView) fragment.findViewById(R.id.txt_last_day_total_used);
        statsView = (TextView) fragment.findViewById(R.id.txt_stats);

        if (statsView != null)
        {
            statsView.setText("");
        }
        displayMode = VpnUtils.getAdBlockMode();
        statisticsGroup = (RelativeLayout) fragment.findViewById(R.id.statistics_group);
        statisticsGroup.setOnClickListener(this);
        if (displayMode == 0)
        {
            statisticsGroup.setClickable(false);
        }
        // The adapter starts empty and this fragment is set as its callback; the first load fills
        // it.
        adapter = new AdListAdapter(getActivity(), new ArrayList<AppADInfo>(), displayMode);
        listView.setAdapter(adapter);
        adapter.setCallback(this);

        progressBar = (ProgressBar) fragment.findViewById(R.id.progress);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        timeButton = (ImageView) fragment.findViewById(R.id.time_button);
        dayIcon = getActivity().getResources().getDrawable(R.drawable.button_day);
        weekIcon = getActivity().getResources().getDrawable(R.drawable.button_week);

        // Every new view starts on the day range, so the button shows the day icon here.
        period = BillingPeriod.LASTDAY;
        if (period == BillingPeriod.LASTDAY)
            timeButton.setImageDrawable(dayIcon);
        else
            timeButton.setImageDrawable(weekIcon);
        // Taps on the time button go to a TimeRangeToggleListener built with this fragment.
        timeButton.setOnClickListener(new TimeRangeToggleListener(this));
        timeButton.getParent();

        return fragment;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object ads)
    {
        applyLoadedData(loader, (List<AppADInfo>) ads);
    }

    @Override
    public final void onLoaderReset(final Loader arg0)
    {
        adapter.setAds(new ArrayList<AppADInfo>(), displayMode);
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
        // Clears the static only if no other instance has replaced it, so a newer view stays
        // reachable by refreshStats.
        if (shown == this) {
            shown = null;
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if (paused)
        {
            paused = false;
            loadPeriod(period);
        }
    }

    /**
     * loader must be an AppAdLoader, because every total is read through that cast. Example: with
     * ad blocking off, ads is replaced by an empty list. Both counters then show 0, the summary
     * shows "0 B" twice, and the adapter gets no rows.
     */
    private void applyLoadedData(Loader<List<AppADInfo>> loader, List<AppADInfo> ads)
    {
        progressBar.setVisibility(View.GONE);
        totalSaved = 0;
        totalUsed = 0;
        if (!VpnUtils.isAdBlockActive())
        {
            ads = new ArrayList<AppADInfo>();
        }
        long data_blocked = 0L;
        long total_data = 0L;
        if (ads.size() > 0)
        {
            totalSaved = ((AppAdLoader)loader).getSecondaryTotal();
            totalUsed = ((AppAdLoader)loader).getPrimaryTotal();
            data_blocked = ((AppAdLoader)loader).getTotalTraffic();
            total_data = ((AppAdLoader)loader).getTotalDuration();
        }
        totalSavedView.setText(Integer.toString(totalSaved));
        totalUsedView.setText(Integer.toString(totalUsed));
        if (statsView != null)
        {
            // A zero size is written as "0 B" directly. Other sizes go through
            // Formatter.formatFileSize, which scales them into units such as KB or MB.
            String stats = String.format("%s: %s  %s: %s", getString(R.string.ad_data),
                    data_blocked == 0 ? "0 B" : Formatter.formatFileSize(getActivity(), data_blocked),
                    getString(R.string.all),
                    total_data == 0 ? "0 B" : Formatter.formatFileSize(getActivity(), total_data));
            statsView.setText(stats);
        }
        adapter.setAds(ads, displayMode);
    }

}
