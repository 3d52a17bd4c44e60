package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the traffic of every data category for one period: LASTDAY is today from midnight,
 * LASTWEEK the current week and PLAN the current billing period. DATA_CATEGORY_ALL comes first
 * and always carries an "all" entry, as the data tab reads its totals from there. A result counts
 * as fresh for 30 seconds unless invalidated.
 */
public final class CategoryTrafficLoader extends AsyncTaskLoader<List<CategoryTrafficInfo>>
{
    private static final long CACHE_MS = 1000L * 30;

    private final BillingPeriod period;
    private List<CategoryTrafficInfo> data = null;
    private long expiresAt = 0;

    public CategoryTrafficLoader(Context context, BillingPeriod period)
    {
        super(context);
        this.period = period;
    }

    /** The service's period type: 0 today, 1 this week, 3 the billing period. */
    private int periodType()
    {
        if (period == BillingPeriod.LASTDAY) {
            return 0;
        }
        return (period == BillingPeriod.LASTWEEK) ? 1 : 3;
    }

    @Override
    public List<CategoryTrafficInfo> loadInBackground()
    {
        ServiceApiManager.getInstance().waitForConnection();
        List<CategoryTrafficInfo> result = null;
        try {
            result = ServiceApiManager.getInstance().getTrafficInfos(periodType());
        } catch (Exception x) { }
        List<CategoryTrafficInfo> list = (result == null) ? new ArrayList<CategoryTrafficInfo>() : new ArrayList<CategoryTrafficInfo>(result);

        CategoryTrafficInfo all = null;
        for (CategoryTrafficInfo info : list) {
            if (info.getCategory() == DataCategory.DATA_CATEGORY_ALL) {
                all = info;
            }
        }
        if (all == null) {
            all = new CategoryTrafficInfo(DataCategory.DATA_CATEGORY_ALL);
            list.add(all);
        }
        if (all.getAppTrafficMap().get("all") == null) {
            // Adding zero bytes creates the "all" entry without changing any total.
            all.addTraffic("all", NetworkType.WIFI, 0);
        }
        Collections.sort(list, new Comparator<CategoryTrafficInfo>() {
            public int compare(CategoryTrafficInfo first, CategoryTrafficInfo second) {
                return first.getCategory().ordinal() - second.getCategory().ordinal();
            }
        });
        expiresAt = System.currentTimeMillis() + CACHE_MS;
        return list;
    }

    /** The next refresh loads again instead of showing the cached list. */
    public void invalidate()
    {
        expiresAt = 0;
    }

    public boolean isDataStale()
    {
        return data == null || expiresAt < System.currentTimeMillis();
    }

    public List<CategoryTrafficInfo> getData()
    {
        return data;
    }

    @Override
    public void deliverResult(List<CategoryTrafficInfo> result)
    {
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (data != null) {
            deliverResult(data);
        }
        if (data == null || takeContentChanged()) {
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
        data = null;
    }
}
