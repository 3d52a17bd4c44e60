package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.db.AppSavingRule;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Loads per-app time saved for the last day or week, merged per app and sorted by savings. An
 * "AllApps" total is available from getAllAppsDetail().
 */
public class AppTimeSavedLoader extends AsyncTaskLoader
{
    private static final TaggedLogger log = TaggedLogger.getInstance(AppTimeSavedLoader.class);

    // Sort list items in decreasing order by time saved
    private static final Comparator<AppTimeSavedDetail> timeSavedOrder = new AppTimeSavedComparator();
    /**
     * 60,000 ms freshness window used by isStale().
     */
    private static long refreshIntervalMs = 1000L * 60;

    private BillingPeriod filter = null;
    private List<AppTimeSavedDetail> details = null;
    private AppTimeSavedDetail allAppsDetail = null;
    private AppTimeSavedDetail asimovDetail = null;
    private AppTimeSavedDetail dnsDetail = null;
    private long expiresAt = System.currentTimeMillis();


    public AppTimeSavedLoader(Context context, BillingPeriod filter)
    {
        super(context);
        this.filter = filter;
    }


    // Add list items for selected apps
    private List<AppTimeSavedDetail> mergeDetails(HashMap<String, AppTimeSavedDetail> appDetailMap)
    {
        // First collect the package names of all known apps
        HashSet<String> appNames = new HashSet<String>();
        // Known apps are the package names of every AppSavingRule.
        for (AppSavingRule rule : AppSavingRule.values()) {
            appNames.add(rule.getPackageName());
        }

        // Then add the known apps and any other app with savings; the asimov and dns entries are kept aside
        ArrayList<AppTimeSavedDetail> detailList = new ArrayList<AppTimeSavedDetail>();
        for (AppTimeSavedDetail detail : appDetailMap.values()) {
            // Each matched known app is removed from the set, so what remains afterwards is known
            // apps with no data.
            if (appNames.contains(detail.packageName)) {
                detailList.add(detail);
                appNames.remove(detail.packageName);
            } else if ("asimov".equals(detail.packageName)) {
                asimovDetail = detail;
            } else if ("dns".equals(detail.packageName)) {
                dnsDetail = detail;
            } else if (detail.usedMinutes > 0 || detail.savedMinutes > 0) {
                // Any other app with savings
                detailList.add(detail);
            }
        }

        // Add empty entries for the remaining known apps that have no data but are in the package cache
        long now = System.currentTimeMillis();
        if (!appNames.isEmpty()) {
            for (String appName : appNames) {
                // A zero-savings placeholder is added only for apps found in the package cache, so
                // uncached known apps are left out.
                if (PackageInfoCache.getInstance().getCachedInfo(appName) != null) {
                    detailList.add(new AppTimeSavedDetail(appName, 0, 0, now, now));
                }
            }
        }

        // Sort the list
        Collections.sort(detailList, timeSavedOrder);
        return detailList;
    }


    private void setResult(List<AppTimeSavedDetail> details)
    {
        this.details = details;
        if (isStarted() == true) {
            super.deliverResult(details);
        }
    }


    private List<AppTimeSavedDetail> fetchDetails()
    {
        long now = System.currentTimeMillis();
        List<AppTimeSavedDetail> result = null;
        try {
            // LASTDAY covers 24 hours; every other filter covers 7 days, i.e. now minus
            // 604,800,000 ms.
            int days = (this.filter == BillingPeriod.LASTDAY) ? 1 : 7;
            long periodStart = now - 1000L * 60 * 60 * 24 * days;
            long periodEnd = now;
            // The day view calls getTimeSavedHourly and the other views call getTimeSavedDaily,
            // both with the same period and null as the third argument.
            if (this.filter == BillingPeriod.LASTDAY) {
                result = ServiceApiManager.getInstance().getTimeSavedHourly(periodStart, periodEnd, null);
            }
            else {
                result = ServiceApiManager.getInstance().getTimeSavedDaily(periodStart, periodEnd, null);
            }
        }
        catch (Exception x) {
            // On any failure the load continues with an empty list rather than null.
            result = new ArrayList<AppTimeSavedDetail>();
        }
        return result;
    }


    @Override
    public void deliverResult(Object data)
    {
        setResult((List<AppTimeSavedDetail>) data);
    }


    @Override
    public Object loadInBackground()
    {
        log.debug("loadInBackground");
        ServiceApiManager.getInstance().waitForConnection();
        log.debug("getLatestData");

        HashMap<String, AppTimeSavedDetail> appDetailMap = new HashMap<String, AppTimeSavedDetail>();

        List<AppTimeSavedDetail> details = fetchDetails();
        // Entries with the same packageName are folded into the first one. Saved and used minutes
        // are summed, and endTime takes the latest entry's value. The first entry object is
        // mutated.
        for (AppTimeSavedDetail detail : details) {
            AppTimeSavedDetail appDetail = appDetailMap.get(detail.packageName);
            if (appDetail == null) {
                appDetailMap.put(detail.packageName, detail);
            }
            else {
                appDetail.savedMinutes += detail.savedMinutes;
                appDetail.usedMinutes += detail.usedMinutes;
                appDetail.endTime = detail.endTime;
            }
        }

        // Report totals
        this.allAppsDetail = appDetailMap.remove("AllApps");
        if (this.allAppsDetail == null) {
            long now = System.currentTimeMillis();
            this.allAppsDetail = new AppTimeSavedDetail("AllApps", 0, 0, now, now);
        }

        this.asimovDetail = null;
        this.dnsDetail = null;
        List<AppTimeSavedDetail> result = mergeDetails(appDetailMap);

        // Report Other apps totals
        if (this.allAppsDetail.usedMinutes > 0) {
            int accessSubtrahend = 0;
            int bytesSubtrahend = 0;
            if (asimovDetail != null) {
                accessSubtrahend += asimovDetail.usedMinutes;
                bytesSubtrahend += asimovDetail.savedMinutes;
            }
            if (dnsDetail != null) {
                accessSubtrahend += dnsDetail.usedMinutes;
                bytesSubtrahend += dnsDetail.savedMinutes;
            }
            this.allAppsDetail.savedMinutes -= bytesSubtrahend;
            this.allAppsDetail.usedMinutes -= accessSubtrahend;
        }


        // Expiry counts from the end of the load.
        this.expiresAt = System.currentTimeMillis() + refreshIntervalMs;
        return result;
    }


    @Override
    protected void onReset()
    {
        super.onReset();

        log.debug("onReset called");

        // Ensure the loader is stopped
        onStopLoading();
        // The summary fields are cleared only when a list had been loaded.
        if (this.details != null) {
            this.details = null;
            this.allAppsDetail = null;
            this.asimovDetail = null;
            this.dnsDetail = null;
        }
    }


    @Override
    protected void onStartLoading()
    {
        // Cached data is delivered only when both the list and the total exist. A missing total
        // forces a reload.
        if (this.details != null && this.allAppsDetail != null) {
            // Deliver any previously loaded data immediately.
            setResult(this.details);
        }
        if (this.details == null || this.allAppsDetail == null || takeContentChanged()) {
            // Force a new load if there is no data yet or the content has changed.
            forceLoad();
        }
    }


    @Override
    protected void onStopLoading()
    {
        log.debug("onStopLoading");

        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }


    public final AppTimeSavedDetail getAllAppsDetail() {
        return this.allAppsDetail;
    }
    
    public final boolean isStale() {
        return (this.expiresAt < System.currentTimeMillis() || this.details == null);
    }
    
    public final List<AppTimeSavedDetail> getResult() {
        return this.details;
    }
}
