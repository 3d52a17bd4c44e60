/*
 * Builds a per-domain cookie summary from a set of CookieBlockedInfo records by summing their
 * blocked and allowed counts and taking the state of the last record iterated. It also records, as
 * mainDomain, the suffix after the domain that occurs in the most records. getDomainKey joins the
 * domain with that suffix. addInfo can add further counts later without changing the suffix or the
 * state.
 */
package com.pelvitec.asimov.ocengine.common;

import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class CookieSummary implements Serializable {
  private String domain = null;
  private String mainDomain = "";
  private int blockedCount = 0;
  private int allowedCount = 0;
  private int currentState = 0;
  
  public CookieSummary(String domain){
    this.domain = domain;
    mainDomain = "";
  }
  
  public CookieSummary(String domain, HashSet<CookieBlockedInfo> sets){
    this.domain = domain;
    // With null sets the counts stay 0, the state stays 0 and mainDomain keeps its initial value.
    if(sets != null) {
      HashMap<String, Integer> subDomains = new HashMap<String, Integer>();
      for(CookieBlockedInfo item: sets) {
        //Add to subdomains
        final String itemDomain = item.getDomainName();
        final int dIndex = itemDomain.indexOf(domain);
        // The suffix is whatever follows the first match of domain inside the record's domain,
        // e.g. domain "ads" in "ads.example.com" gives ".example.com".
        final String subDomain = itemDomain.substring(dIndex + domain.length());
        Integer subDomainCount = subDomains.get(subDomain);
        subDomains.put(subDomain, (subDomainCount == null) ? 1 : subDomainCount + 1);
        
        //We use last current state.
        currentState = item.getCurrentState();
        // HashSet iteration order is not defined, so which record's state ends up stored can vary,
        // but the summed counts do not.
        blockedCount += item.getBlockedCount();
        allowedCount += item.getAllowedCount();
      }
      
      //Find the major domain
      int mCount = 0;
      // The strict > keeps the first key reached among equal counts, and HashMap order decides
      // which that is; e.g. {".a":2, ".b":1} picks ".a".
      for(String key: subDomains.keySet()) {
        Integer count = subDomains.get(key);
        if(count > mCount) {
          mainDomain = key;
          mCount = count;
        }
      }
    }
  }
  
  public final String getDomain() {
    return domain;
  }
  
  public final void setCurrentState(int state) {
    currentState = state;
  }
  
  /**
   * Adds counts only; mainDomain and currentState are left as they were.
   */
  public final void addInfo(CookieBlockedInfo cbinfo) {
    blockedCount += cbinfo.getBlockedCount();
    allowedCount += cbinfo.getAllowedCount();
  }
  
  public final String getDomainKey() {
    return domain + mainDomain;
  }
  
  public final int getBlockedCount() {
    return blockedCount;
  }
  
  public final int getCurrentState() {
    return currentState;
  }
  
  public final int getAllowedCount() {
    return allowedCount;
  }

}
