package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.CookieSummary;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Loads the trackers blocked over the last day (LASTDAY) or week (any other period) for all apps
 * and groups them by tracker name, e.g. "ad.doubleclick.net" and "stats.doubleclick.com" both go
 * to "doubleclick". The most blocked trackers come first; getCount() is the total of blocked
 * attempts. The last list is cached until the loader is reset.
 */
public final class TrackerLoader extends AsyncTaskLoader<List<CookieSummary>>
{
    private static final Comparator<CookieSummary> BLOCKED_ORDER = new Comparator<CookieSummary>() {
        public int compare(CookieSummary first, CookieSummary second) {
            int a = first.getBlockedCount();
            int b = second.getBlockedCount();
            return (a == b) ? 0 : ((a > b) ? -1 : 1);
        }
    };

    private final BillingPeriod period;
    private List<CookieSummary> result = null;
    private int count = 0;

    public TrackerLoader(Context context, BillingPeriod period)
    {
        super(context);
        this.period = period;
    }

    /**
     * The label before the public suffix: "a.b.example.com" gives "example", and "x.example.co.uk"
     * gives "example" too, as a two-letter country code after a short label is taken as one suffix.
     */
    static String trackerName(String domain)
    {
        String[] labels = domain.split("\\.");
        int n = labels.length;
        if (n < 2) {
            return domain;
        }
        if (n >= 3 && labels[n - 1].length() == 2 && labels[n - 2].length() <= 3) {
            return labels[n - 3];
        }
        return labels[n - 2];
    }

    @Override
    public List<CookieSummary> loadInBackground()
    {
        ServiceApiManager.getInstance().waitForConnection();
        final long end = System.currentTimeMillis();
        final long start = end - 1000L * 60 * 60 * 24 * ((period == BillingPeriod.LASTDAY) ? 1 : 7);
        Map<String, HashSet<CookieBlockedInfo>> groups = new HashMap<String, HashSet<CookieBlockedInfo>>();
        try {
            List<AppCookieBlockedInfo> apps = ServiceApiManager.getInstance().getCookieBlockedInfo(start, end);
            if (apps != null) {
                for (AppCookieBlockedInfo app : apps) {
                    for (CookieBlockedInfo info : app.getCookieBlockedInfo()) {
                        String name = trackerName(info.getDomainName());
                        HashSet<CookieBlockedInfo> set = groups.get(name);
                        if (set == null) {
                            set = new HashSet<CookieBlockedInfo>();
                            groups.put(name, set);
                        }
                        set.add(info);
                    }
                }
            }
        } catch (Exception x) { }

        List<CookieSummary> summaries = new ArrayList<CookieSummary>();
        int total = 0;
        for (Map.Entry<String, HashSet<CookieBlockedInfo>> group : groups.entrySet()) {
            CookieSummary summary = new CookieSummary(group.getKey(), group.getValue());
            total += summary.getBlockedCount();
            summaries.add(summary);
        }
        Collections.sort(summaries, BLOCKED_ORDER);
        count = total;
        return summaries;
    }

    /** Total of blocked attempts in the last result. */
    public int getCount()
    {
        return count;
    }

    public List<CookieSummary> getCachedResult()
    {
        return result;
    }

    /** Stops a running load; the cached result stays. */
    public void cancel()
    {
        cancelLoad();
    }

    @Override
    public void deliverResult(List<CookieSummary> data)
    {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (result != null) {
            deliverResult(result);
        }
        if (result == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        cancelLoad();
        result = null;
        count = 0;
    }
}
