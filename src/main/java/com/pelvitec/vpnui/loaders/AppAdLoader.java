/*
 * Loads per-app ad statistics from ServiceApiManager on a worker thread, covering either the last
 * day or the last seven days. It drops excluded and empty entries, adds the rest into running
 * totals and returns the list sorted by ad count, highest first. The finished list is kept in
 * cachedList through deliverResult and setResult. onStartLoading hands the cached list back at
 * once and reloads only when there is none or the content changed. The total getters read fields
 * that loadInBackground rewrites, so they reflect the most recent load.
 */
package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AppAdLoader extends AsyncTaskLoader{
    private static final Comparator AD_COUNT_COMPARATOR = new AppAdCountComparator();

    /**
     * Each completed load counts as fresh for one minute; isExpired compares the current time with
     * expiryTime.
     */
    private static long cacheDurationMs = 60000;

    private BillingPeriod period = null;
    private List<AppADInfo> cachedList = null;
    /**
     * Before the first load, isExpired is true regardless of this value because cachedList is
     * still null.
     */
    private long expiryTime = System.currentTimeMillis();
    private int primaryTotal = 0;
    private int secondaryTotal = 0;
    private long totalTraffic = 0L;
    private long totalDuration = 0L;

    public AppAdLoader(Context context, BillingPeriod period) {
        super(context);
        this.period = period;
        
    }
    
    /**
     * Any exception from the service call yields an empty list, so the load returns no apps
     * instead of failing.
     */
    private static List<AppADInfo> queryAds(long start, long end){
        try{
            return ServiceApiManager.getInstance().getAdInfos(start, end);
        }catch (Exception e){}
        return new ArrayList<AppADInfo>();
    } 
    
    /**
     * On failure an empty map is returned, which leaves every app's blocked count as it came in
     * its AppADInfo.
     */
    private static Map<String,Integer> queryCounts(long start, long end){
        try{
            return ServiceApiManager.getInstance().getAdBlockedCounts(start, end);
        }catch (Exception e){}
        return new HashMap<String,Integer>();
    } 
    /**
     * Set the list of ads and deliver the list to any observers.
     * @param list
     */
    private void setResult(List<AppADInfo>list) {
        cachedList = list;
        // While the loader is stopped the list is only cached; the next onStartLoading delivers
        // it.
        if(isStarted()) {
            super.deliverResult(list);
        }
    }
    
    public int getSecondaryTotal(){
        return secondaryTotal;
    }
    
    public int getPrimaryTotal(){
        return primaryTotal;
    }
    
    public long getTotalTraffic(){
        return totalTraffic;
    }
    
    public long getTotalDuration(){
        return totalDuration;
    }

    /* (non-Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#deliverResult(java.lang.Object)
     */
    @Override
    public void deliverResult(Object data) {
        setResult((List<AppADInfo>)data);
    }

    public boolean isExpired() {
        return (expiryTime < System.currentTimeMillis()) || cachedList == null;
    }

    public List<AppADInfo> getCachedList() {
        return cachedList;
    }


    @Override
    public Object loadInBackground() {

        // Blocks the worker thread until the service connection is up, before any query is made.
        ServiceApiManager.getInstance().waitForConnection();

        // Totals are reset on each load because the loop below rebuilds them from scratch.
        secondaryTotal = 0;
        totalTraffic = 0L;
        totalDuration = 0L;
        primaryTotal = 0;

        final long end = System.currentTimeMillis();
        final int numDays = period == BillingPeriod.LASTDAY ? 1 : 7;
        // Example: LASTDAY gives start = end - 86,400,000 ms. Any other period gives seven days,
        // 604,800,000 ms, which still fits in int arithmetic before widening to long.
        final long start = end - 24 * 60 * 60 * 1000 * numDays;
        final List<AppADInfo> fetched = queryAds(start, end);
        final Map<String,Integer> sessionCounts = queryCounts(start,end);

        final List<AppADInfo> list = new ArrayList<AppADInfo>();
        final Iterator<AppADInfo> iterator = fetched.iterator();
        while(iterator.hasNext()) {
            final AppADInfo ad = iterator.next();
            final String appName = ad.getAppName();
            // Apps named "asimov" or "dns" are left out of both the list and the totals.
            if("asimov".equals(appName) || "dns".equals(appName)) continue;

            int count = ad.getAdCount();
            if(count == 0) continue;
            
            // entries with an empty hostname in the rule map are not counted
            int offCount = 0;
            final Map<String,Integer> ruleMap = ad.getRuleMap();
            if(ruleMap != null) {
                // remove also deletes the empty-host key from this AppADInfo's rule map, so later
                // readers of the object no longer see it.
                final Integer offRedirects = ruleMap.remove("");
                if(offRedirects != null)
                    offCount = offRedirects;

            }
            

            //Only add apps with non zero primary count
            if (count-offCount>0){
                // update session count
                final Integer sessions = sessionCounts.get(appName);
                // A session count from the second query replaces the app's blocked count before it
                // is added to secondaryTotal.
                if (sessions!=null)
                    ad.setBlockedCount(sessions);

                list.add(ad);
                count -= offCount;
                primaryTotal+=count;
                // The empty-host count is also subtracted from the blocked count, so
                // secondaryTotal uses the same exclusion as primaryTotal.
                secondaryTotal+=ad.getBlockedCount()-offCount;
                totalTraffic+=ad.getAdBytes();
                totalDuration+=ad.getAppTotalBytes();
            }
        }

        Collections.sort(list,AD_COUNT_COMPARATOR);

        // Expiry is only pushed forward when a load runs to the end.
        expiryTime = System.currentTimeMillis() + cacheDurationMs;
        return list;

    }

    @Override
    protected void onReset() {
        super.onReset();
        // primaryTotal is not zeroed here; it keeps its value until the next loadInBackground
        // resets it.
        cancelLoad();
        if(cachedList != null) {
            cachedList = null;
            secondaryTotal = 0;
            totalTraffic = 0L;
            totalDuration = 0L;
            
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached list is delivered first so observers see data immediately; a reload is then
        // forced only when nothing is cached or a content change was flagged.
        if (cachedList!=null)
            setResult(cachedList);
        if(cachedList == null || takeContentChanged())
            forceLoad();
    }

    @Override
    protected void onStopLoading() {

        // Stopping cancels any running load but keeps cachedList for the next start.
        cancelLoad();
    }

}
