/*
 * Loads the blocked-cookie list for one app over the last day or last seven days, adds up its
 * blocked counts and returns it sorted by blocked count, highest first. queryCookies finds the
 * app's entry in the service result, and loadInBackground builds the total and sorts the list. The
 * last list is kept in cookies; onStartLoading delivers it and reloads only when absent or after a
 * content change.
 */
package com.pelvitec.vpnui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class CookieLoader extends AsyncTaskLoader {
    
    private static final Comparator BLOCKED_COMPARATOR = new CookieCountComparator();
    
    private static long cacheDurationMs = 60000;
    
    private BillingPeriod period = null;
    private String appName = null;
    private List<CookieBlockedInfo> cookies = null;
    private long expiryTime = System.currentTimeMillis();
    private int totalBlocked = 0;
    
    public CookieLoader(Context context, BillingPeriod period, String appName) {
        super(context);
        this.period = period;
        this.appName = appName;
    }
    
    /**
     * Set the list of blocked cookies and deliver the list to any observers.
     * @param list
     */
    private void setResult(List<CookieBlockedInfo>list) {
        cookies = list;
        if(isStarted()) {
            super.deliverResult(list);
        }
    }
    
    /**
     * Returns the cookie list of the first app whose name equals appName ignoring case. If no app
     * matches, the service returns null, or anything throws, it returns an empty list.
     */
    private List<CookieBlockedInfo> queryCookies() {
        final long end = System.currentTimeMillis();
        final int numDays = period == BillingPeriod.LASTDAY ? 1 : 7;
        // Example: LASTDAY looks back 86,400,000 ms; any other period looks back 604,800,000 ms,
        // which fits in int before widening to long.
        final long start = end - 24 * 60 * 60 * 1000 * numDays;
        
        try {
            final List<AppCookieBlockedInfo> cookies = ServiceApiManager.getInstance().getCookieBlockedInfo(start, end);
            if(cookies != null) {
                final Iterator<AppCookieBlockedInfo> iterator = cookies.iterator();
                while(iterator.hasNext()){
                    final AppCookieBlockedInfo c = iterator.next();
                    // A null app name from the service throws inside the try and ends in the
                    // empty-list fallback.
                    if(c.getAppName().equalsIgnoreCase(appName))
                        return c.getCookieBlockedInfo();
                }
            }
        } catch(Exception e) {}
        return new ArrayList<CookieBlockedInfo>();
    }
    
    public int getTotalBlocked() { return totalBlocked; }
    
    public boolean isExpired() {
        // True before the first load, because cookies is null, and again once the one-minute
        // expiry has passed.
        return (expiryTime < System.currentTimeMillis()) || cookies == null;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#deliverResult(java.lang.Object)
     */
    @Override
    public void deliverResult(Object data) {
        setResult((List<CookieBlockedInfo>)data);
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

        totalBlocked = 0;
        // This local list shadows the cookies field; the field is set only when the framework
        // passes the result to deliverResult.
        final List<CookieBlockedInfo> cookies = queryCookies();
        
        final Iterator<CookieBlockedInfo> iterator = cookies.iterator();
        while(iterator.hasNext()){
            final CookieBlockedInfo c = iterator.next();
            // Example: blocked counts 3, 5 and 2 give totalBlocked 10.
            totalBlocked += c.getBlockedCount();
        }
            
        Collections.sort(cookies, BLOCKED_COMPARATOR);
            
        // Each completed load stays fresh for cacheDurationMs, one minute.
        expiryTime = System.currentTimeMillis() + cacheDurationMs;
        
        return cookies;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached list and total are cleared.
        cancelLoad();
        if(cookies != null) {
            cookies = null;
            totalBlocked = 0;
        }
    }

    @Override
    protected void onStartLoading() {
            
        // Cached cookies go out first; a reload follows only when nothing is cached or a content
        // change was flagged.
        if (cookies!=null)
            setResult(cookies);
        if(cookies == null || takeContentChanged())
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels the running load but keeps cookies for the next start.
        cancelLoad();

    }
}
