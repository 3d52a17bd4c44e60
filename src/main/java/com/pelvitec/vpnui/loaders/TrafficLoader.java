package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.TrafficCounts;
import com.pelvitec.asimov.ocengine.datacontrol.AppTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Loads the per-app traffic of one data category for one period (LASTDAY is today from midnight,
 * LASTWEEK the current week, PLAN the billing period). The entry with host "all" holds the
 * category totals; the apps follow, the largest total first. A result counts as fresh for 30
 * seconds.
 */
public final class TrafficLoader extends AsyncTaskLoader<List<TrafficCounts>>
{
    private static final long CACHE_MS = 1000L * 30;

    private final DataCategory category;
    private final BillingPeriod period;
    private List<TrafficCounts> items = null;
    private long expiresAt = 0;

    public TrafficLoader(Context context, DataCategory category, BillingPeriod period)
    {
        super(context);
        this.category = category;
        this.period = period;
    }

    private static long total(TrafficCounts counts)
    {
        return counts.getWifiBytes() + counts.getMobileBytes() + counts.getRoamingBytes();
    }

    @Override
    public List<TrafficCounts> loadInBackground()
    {
        ServiceApiManager.getInstance().waitForConnection();
        int type = (period == BillingPeriod.LASTDAY) ? 0 : ((period == BillingPeriod.LASTWEEK) ? 1 : 3);
        List<TrafficCounts> result = new ArrayList<TrafficCounts>();
        TrafficCounts all = new TrafficCounts("all", 0, 0, 0);
        try {
            List<CategoryTrafficInfo> infos = ServiceApiManager.getInstance().getTrafficInfos(type);
            if (infos != null) {
                for (CategoryTrafficInfo info : infos) {
                    if (info.getCategory() != category) {
                        continue;
                    }
                    for (Map.Entry<String, AppTrafficInfo> entry : info.getAppTrafficMap().entrySet()) {
                        AppTrafficInfo app = entry.getValue();
                        TrafficCounts counts = new TrafficCounts(entry.getKey(), app.getBytes(NetworkType.WIFI),
                                app.getBytes(NetworkType.MOBILE), app.getBytes(NetworkType.ROAMING));
                        if ("all".equals(entry.getKey())) {
                            all = counts;
                        } else {
                            result.add(counts);
                        }
                    }
                }
            }
        } catch (Exception x) { }
        Collections.sort(result, new Comparator<TrafficCounts>() {
            public int compare(TrafficCounts first, TrafficCounts second) {
                long a = total(first);
                long b = total(second);
                return (a == b) ? 0 : ((a > b) ? -1 : 1);
            }
        });
        result.add(0, all);
        expiresAt = System.currentTimeMillis() + CACHE_MS;
        return result;
    }

    public boolean isExpired()
    {
        return items == null || expiresAt < System.currentTimeMillis();
    }

    public List<TrafficCounts> getCachedItems()
    {
        return items;
    }

    @Override
    public void deliverResult(List<TrafficCounts> data)
    {
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (items != null) {
            deliverResult(items);
        }
        if (items == null || takeContentChanged()) {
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
        items = null;
    }
}
