/*
 * Loads QoE summaries from the service for a day or week period and delivers them through the
 * loader framework. The last list is cached, so starting again delivers it at once. Each
 * background load sets an expiry 30 seconds ahead. isStale reports true after that time, or while
 * nothing is cached, and callers can use it to decide when to reload.
 */
package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.List;

public class QoeStatsLoader extends AsyncTaskLoader
{
    private static final TaggedLogger log = TaggedLogger.getInstance(QoeStatsLoader.class);
    /**
     * 1000 * 30 = 30,000 ms between refreshes.
     */
    private static long refreshIntervalMs = 1000L * 30;
    
    private BillingPeriod filter = null;
    private List<HexagonQoeSummary> data = null;
    /**
     * Set to construction time, so isStale is true from the start even apart from the null data.
     */
    private long expiresAt = System.currentTimeMillis();
    /**
     * Passed as the second argument to getQoeSummaries. resetLimit restores 2, and no shown code
     * sets any other value.
     */
    private int resultLimit = 2;

    
    public QoeStatsLoader(Context context, BillingPeriod filter)
    {
        super(context);
        this.filter = filter;
    }


    private void setResult(List<HexagonQoeSummary> data)
    {
        this.data = data;
        if (isStarted() == true) {
            super.deliverResult(data);
        }
    }


    private List<HexagonQoeSummary> fetchStats()
    {
        List<HexagonQoeSummary> result = null;
        try {
            // The day period passes 0 and the week period passes 1 as the first argument. Any
            // other filter returns null without calling the service, so the loader stays without
            // data and forces a load on each start.
            if(this.filter == BillingPeriod.LASTDAY) {
                log.debug("getStats() Core APi called for Day");
                result = ServiceApiManager.getInstance().getQoeSummaries(0, resultLimit);
                log.debug("getStats() Got the result");
            } else if(this.filter == BillingPeriod.LASTWEEK) {
                log.debug("getStats() Core APi called for Week");
                result = ServiceApiManager.getInstance().getQoeSummaries(1, resultLimit);
                log.debug("getStats() Got the result");   
            }
        }
        catch(Exception x) {
          // A failure gives an empty list rather than null, so it counts as loaded data and is
          // cached.
          result = new ArrayList<HexagonQoeSummary>();
      }
        return result;
    }


    @Override
    public void deliverResult(Object data)
    {
        setResult((List<HexagonQoeSummary>) data);
    }


    /* Runs in Background thread */
    @Override
    public Object loadInBackground()
    {
        log.debug("Load in Background called");
        ServiceApiManager.getInstance().waitForConnection();
        log.debug("Load in Background. Service API connected. Get the Latest data");
        log.debug("getLatestData called Time Filter "+this.filter);
        List<HexagonQoeSummary> result = fetchStats();
        // The expiry is set even when the fetch failed or returned null.
        this.expiresAt = System.currentTimeMillis() + refreshIntervalMs;
        return result;
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
        // Clearing the cache makes the next onStartLoading force a fresh load.
        if (this.data != null) {
            this.data = null;
        }
    }

    
    @Override
    protected void onStartLoading()
    {
        // The cached list is handed over before any reload, so the UI has data while the new load
        // runs.
        if (this.data != null) {
            // Deliver any previously loaded data immediately.
            setResult(this.data);
        }
        if (this.data == null || takeContentChanged()) {
            // Force a new load if there is no data yet or the content has changed.
            forceLoad();
        }
    }

    
    @Override
    protected void onStopLoading()
    {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    
    public final List<HexagonQoeSummary> getResult() {
        return this.data;
    }

    /**
     * True when 30 seconds have passed since the last load, or when nothing is cached, as after a
     * reset or before the first load.
     */
    public final boolean isStale() {
        return (this.expiresAt < System.currentTimeMillis() || this.data == null);
    }
    
    /**
     * Puts the summary count back to 2 for the next fetch. It does not start a load.
     */
    public final void resetLimit() {
        this.resultLimit = 2;
    }

}
