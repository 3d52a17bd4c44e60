/*
 * Associates an app name with a list of filter strings and carries both between processes as a
 * Parcelable. writeToParcel writes the name and then a Bundle holding the list under FILTERS_KEY.
 * The Parcel constructor reads them back in that order. The public name-only constructor starts
 * with an empty list.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SuspiciousActInfo implements Parcelable {
	private String appName;
	private ArrayList<String> filters;

	public SuspiciousActInfo(String appName) {
		this(appName, new ArrayList<String>());
	}
	
	private SuspiciousActInfo(String appName, ArrayList<String> filters) {
		super();
		this.appName = appName;
		this.filters = filters;
	}

	public SuspiciousActInfo(Parcel in) {
		super();
 		this.appName = in.readString();
		
		Bundle b = in.readBundle();
		this.filters = (ArrayList) b.getSerializable(FILTERS_KEY);
	}

	/**
	 * 是可疑应用
	 * @return
	 */
	public final String getAppName() {
		return appName;
	}
	/**
	 * 获取过滤器
	 * @return
	 */
	public final ArrayList<String> getFilters() {
		// Returns the held list itself; the class has no add method, so changes to the filters go
		// through this list.
		return filters;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Time:");
		sb.append(",App:").append(appName);
		if(filters != null) {
			sb.append("[");
			for (String o : filters) {
				sb.append(o);
				sb.append(";");
			}
			sb.append("]");
		}
		return sb.toString();
	}
	
	public static final Parcelable.Creator<SuspiciousActInfo> CREATOR = new SuspiciousActInfoCreator();

	@Override
	public int describeContents() {
		return 0;
	}
	

	private static final String FILTERS_KEY = "FILTERS_KEY";
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		
		Bundle b = new Bundle();
		b.putSerializable(FILTERS_KEY, filters);
		dest.writeBundle(b);
	}

}
