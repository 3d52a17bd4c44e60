/*
 * Loads the per-domain ad counts for one app, named at construction, covering the time since
 * VpnUtils.getAdBlockStartTime. Each domain's count is paired with its blocked count, and both are
 * added into totals. findAppInfo picks the app from the service's ad info. loadInBackground turns
 * that app's rule maps into HostCategoryEntry rows sorted with AppDomainComparator. The last list
 * is kept in entries, delivered on start, and reloaded only when absent or after a content change.
 */
package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.asimov.ocengine.common.HostCategoryEntry;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AppDomainLoader extends AsyncTaskLoader{
    
    private static final Comparator DOMAIN_COUNT_COMPARATOR = new AppDomainComparator();
    
    private static long cacheDurationMs = 60000;
    
    private String appName = null;
    private List<HostCategoryEntry> entries = null;
    private long expiryTime = System.currentTimeMillis();
    private int totalCount = 0;
    private int totalBlocked = 0;
    
    public AppDomainLoader(Context context, String appName) {
        super(context);
        this.appName = appName;
        
    }
    
    
    /**
     * Returns the first entry whose name equals appName ignoring case. It returns null when none
     * matches, when the list is null, or when anything in the try throws; a null appName also ends
     * in null through the catch.
     */
    private AppADInfo findAppInfo(long start, long end) {
        try {
            final List<AppADInfo> appInfoList = ServiceApiManager.getInstance().getAdInfos(start, end);
            if(appInfoList != null) {
                final Iterator<AppADInfo> iterator = appInfoList.iterator();
                while(iterator.hasNext()){
                    final AppADInfo ai = iterator.next();
                    if(appName.equalsIgnoreCase(ai.getAppName()))
                        return ai;
                }
            }
        } catch(Exception e) {}
        return null;
    }
    
    /**
     * Set the list of host category entries and deliver the list to any observers.
     * @param list
     */
    private void setResult(List<HostCategoryEntry>list) {
        entries = list;
        // While the loader is stopped the list is only stored; onStartLoading delivers it later.
        if(isStarted()) {
            super.deliverResult(list);
        }
    }
    
    public int getTotalCount() { return totalCount; }
    public int getTotalBlocked() { return totalBlocked; }
    
    public boolean isExpired() {
        return (expiryTime < System.currentTimeMillis()) || entries == null;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#deliverResult(java.lang.Object)
     */
    @Override
    public void deliverResult(Object data) {
        setResult((List<HostCategoryEntry>)data);
    }
    
        
        
    /**
     * Called on a worker thread to perform the actual load and to return
     * the result of the load operation.
     *
     * @return the result of the load operation
     */
    @Override
    public Object loadInBackground() {

        // Waits for the service connection before querying, on the worker thread.
        ServiceApiManager.getInstance().waitForConnection();
        
        totalCount = 0;
        totalBlocked = 0;
        
        // This local list shadows the entries field; the field is set only when the framework
        // passes the result to deliverResult.
        final List<HostCategoryEntry> entries = new ArrayList<HostCategoryEntry>();
        // The window runs from the ad-block start time to now rather than over a billing period.
        final AppADInfo app = findAppInfo(VpnUtils.getAdBlockStartTime(),System.currentTimeMillis());
        if(app != null) {
            final Map<String,Integer> adMap = app.getRuleMap();
            final Map<String,Integer> blockedMap = app.getBlockedRuleMap();
            if(adMap != null) {

                for(String domain : adMap.keySet()){
                    // The empty-host key is skipped, so it adds nothing to the list or the totals.
                    if(domain.length() == 0) continue;
                    
                    final int count = adMap.get(domain);
                    int blocked = 0;
                    // A domain with no entry in blockedMap counts as 0 blocked.
                    if(blockedMap.containsKey(domain))
                        blocked = blockedMap.get(domain).intValue();
                    final HostCategoryEntry entry = new HostCategoryEntry(domain,count, blocked);
                    entries.add(entry);
                    // Example: a.com with 5 ads (2 blocked) and b.com with 3 ads (no blocked
                    // entry) give totalCount 8 and totalBlocked 2.
                    totalCount += count;
                    totalBlocked += blocked;
                }
            }
            
            Collections.sort(entries, DOMAIN_COUNT_COMPARATOR);

            // Expiry moves forward only when the app was found. Otherwise an empty list is
            // returned and isExpired turns true once the old expiry time has passed.
            expiryTime = System.currentTimeMillis() + cacheDurationMs;
        }
        
        return entries;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached list and totals are cleared.
        cancelLoad();
        if(entries != null) {
            entries = null;
            totalCount = 0;
            totalBlocked = 0;
        }

    }

    @Override
    protected void onStartLoading() {
            
        // Cached entries go out first; a reload follows only when nothing is cached or a content
        // change was flagged.
        if (entries!=null)
            setResult(entries);
        if(entries == null || takeContentChanged())
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels the running load but keeps entries for the next start.
        cancelLoad();

    }
    
}
