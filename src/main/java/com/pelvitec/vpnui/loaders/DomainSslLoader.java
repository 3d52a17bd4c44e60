/*
 * Loads SSL domain entries from the service for the given options, keeps at most one entry per
 * two-label domain, and delivers them sorted by domain through the loader framework. The last list
 * is cached in a field. Starting again delivers the cache at once and reloads only when there is
 * no cache or the content has changed. A reset drops the cache.
 */
package com.pelvitec.vpnui.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DomainSslLoader extends AsyncTaskLoader
{
    private static Comparator<DomainSSLInfo> domainOrder = new DomainSslComparator();
    
	private AppOptInfo options = null;
	private List<DomainSSLInfo> result = null;

	
	public DomainSslLoader(Context context, AppOptInfo options)
	{
		super(context);
		this.options = options;
	}

	
	private List<DomainSSLInfo> fetchDomains()
	{
		List<DomainSSLInfo> result = new ArrayList<DomainSSLInfo>();
		
		try {
		    // The service may return null, and in that case the empty list is returned.
		    DomainSSLInfo[] data = ServiceApiManager.getInstance().getDomainSSLInfos(options);
			if(data != null) {
			    Map<String, DomainSSLInfo> uniqueMap = new HashMap<String, DomainSSLInfo>();
			    for(DomainSSLInfo info : data) {
			        // Skip domains that we have already seen before
			        if(uniqueMap.get(info.domain) != null) {
			            continue;
			        }
			        uniqueMap.put(info.domain, info);
			        
			        // The split is on a literal dot. Names with one label, or with four or more,
			        // fall through and are dropped.
			        String parts[] = info.domain.split("\\.");
			        if(parts.length == 2) {
			            // e.g. example.com
			            result.add(info);
			        } else if(parts.length == 3) {
			            // e.g. www.example.com or example.co.uk
			            if(isRegistrySuffix(parts[1])) {
			                result.add(info);
			            } else {
			                info.domain = parts[1] + "." + parts[2]; // chop off the first label
			                if(uniqueMap.get(info.domain) == null) {
			                    uniqueMap.put(info.domain, info);
			                    result.add(info);
			                }
			            }
			        }
			        
			    }
			    Collections.sort(result, domainOrder);
			}
		}
		catch(Exception x) { }
		
		return result;
	}


	private void setResult(List<DomainSSLInfo> result)
	{
		this.result = result;
		if (isStarted() == true) {
			super.deliverResult(result);
		}
	}
	
	/**
	 * Compares the label, ignoring case, against a fixed list of second-level labels.
	 */
	private static boolean isRegistrySuffix(String part) {
	    String[] registrySuffixes = new String[] {
	        "co", "com", "net", "org", "me", "ltd", "plc", "sch",
	        "ac", "gov", "mod", "mil", "nhs",  "police", "law",
	        "nom", "school", "asn", "id", "edu",
	        "csiro", "act", "nsw", "nt", "qld", "sa", "tas", "vic", "wa"
	    };
	    
	    for(String s : registrySuffixes) {
	        if(s.equalsIgnoreCase(part)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	@Override
	public final void deliverResult(Object result)
	{
		setResult((List<DomainSSLInfo>) result);
	}


	@Override
	public final Object loadInBackground()
	{
		// Blocks this worker thread until the service connection is up, then fetches.
		ServiceApiManager.getInstance().waitForConnection();
		return fetchDomains();
	}

	
	@Override
	protected final void onReset()
	{
		super.onReset();
		cancelLoad();
		if (this.result != null) {
			this.result = null;
		}
	}

	
	@Override
	protected final void onStartLoading()
	{
		if (this.result != null) {
			setResult(this.result);
		}
		// A cached list is still reloaded when takeContentChanged reports a change.
		if (this.result == null || takeContentChanged()) {
			// Force a new load if there is no result yet or the content has changed.
			forceLoad();
		}
	}

	
	@Override
	protected final void onStopLoading()
	{
		cancelLoad();
	}
}
