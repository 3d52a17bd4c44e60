/*
 * Holds per-app cookie-blocking results: a list of per-domain CookieBlockedInfo entries, a map
 * over them keyed by domain that is built on first use, and a running total of blocked cookies.
 * Only the name and the list cross a Parcel; the map and the total are derived on the first map
 * access.
 */
package com.pelvitec.asimov.ocengine.profilingNprivacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class AppCookieBlockedInfo implements Parcelable{
	private int totalBlockCount = 0;
	private String appName;
	private ArrayList<CookieBlockedInfo> info = new ArrayList<CookieBlockedInfo>();

    private HashMap<String, CookieBlockedInfo> mCBMap = null;
	
	AppCookieBlockedInfo(){
		
	}

    /**
     * The null check means this fills the map at most once per object. It adds each entry's
     * blocked count to the total, so a domain listed twice keeps only the later entry in the map
     * but has both counts in the total.
     */
    private synchronized void initCBMap() {
        if(mCBMap == null) {
            mCBMap = new HashMap<String, CookieBlockedInfo>();

            if(info!= null && !info.isEmpty()) {
                for (CookieBlockedInfo ci : info) {
                   mCBMap.put(ci.getDomainName(), ci);
                   incrementTotalBlockCount(ci.getBlockedCount());
                }
            }
        }
    }
	
	/**
	 * The app name and the list are read; the total stays 0 until initCBMap runs.
	 */
	AppCookieBlockedInfo(Parcel source){
		appName = source.readString();
		info = source.readArrayList(CookieBlockedInfo.class.getClassLoader());
	}
	
	public AppCookieBlockedInfo(String appName){
		this.appName = appName;
	}

	public int describeContents() {
		return 0;
	}
	
	public String getAppName(){
		return appName;
	}
	
	public ArrayList<CookieBlockedInfo> getCookieBlockedInfo(){
		return info;
	}

    public HashMap<String, CookieBlockedInfo> getCookieBlockedInfoMap(){

        if(mCBMap == null) initCBMap();

        return mCBMap;
    }

	public int getTotalBlockCount(){
		return totalBlockCount;
	}

	public void incrementTotalBlockCount(int count){
		totalBlockCount += count;
	}

	/**
	 * Writes the app name and the list, which matches the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeList(info);
	}
	
	public static final Parcelable.Creator<AppCookieBlockedInfo> CREATOR
	= new AppCookieBlockedInfoCreator();

}
