/*
 * Summarises statistics for one location, given as an X/Y coordinate pair, with one
 * NetworkTypeStats per NetworkType in a map. addNetworkTypeStats builds a stats entry from its
 * arguments and stores it under the given type. As a Parcelable it writes the two coordinates and
 * then a Bundle holding the map as a Serializable. The package-private Parcel constructor, reached
 * through HexagonQoeSummaryCreator, reads them back in that order.
 */
package com.pelvitec.asimov.ocengine.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;

import java.util.HashMap;
import java.util.Map;

/**
 * @Title: HexagonQoeSummary
 * 
 */
public class HexagonQoeSummary implements Parcelable {
	public static final Parcelable.Creator<HexagonQoeSummary> CREATOR = new HexagonQoeSummaryCreator();
	
	private double locationX;
	private double locationY;
	private HashMap<NetworkType, NetworkTypeStats> networkTypeMap;
	
	public HexagonQoeSummary(double locationX, double locationY) {
		super();
		this.locationX = locationX;
		this.locationY = locationY;
		
		this.networkTypeMap = new HashMap<NetworkType, NetworkTypeStats>();
	}

	HexagonQoeSummary(Parcel in) {
		super();
		this.locationX = in.readDouble();
		this.locationY = in.readDouble();
		
		Bundle b = in.readBundle();
		// Read under NETWORK_TYPE_MAP_KEY, the key writeToParcel uses. The map's keys and values
		// must be Serializable for the Bundle to carry the map.
		this.networkTypeMap = (HashMap<NetworkType, NetworkTypeStats>) b.getSerializable(NETWORK_TYPE_MAP_KEY);
	}
	
	/**
	 * 获取网络类型
	 * @return
	 */
	public final HashMap<NetworkType, NetworkTypeStats >getNetworkTypeMap() {
		return networkTypeMap;
	}
	
	/**
	 * Replaces any earlier entry for the same type rather than adding to it. Example: two calls
	 * for one type with count 3, then 5, leave a single entry with count 5.
	 */
	public final void addNetworkTypeStats(NetworkType type, int count, int bytes, int duration, long time) {
		NetworkTypeStats stats = new NetworkTypeStats(count, bytes, duration, time);
		networkTypeMap.put(type, stats);
	}
	
	/**
	 * 获取X坐标
	 * @return
	 */
	public final double getLocationX() {
		return locationX;
	}
	
	/**
	 * 获取Y坐标
	 * @return
	 */
	public final double getLocationY() {
		return locationY;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("locatoin:").append(locationX).append("/").append(locationY);
		if(networkTypeMap != null) {
			// Entries print in HashMap iteration order, which is not guaranteed.
			for (Map.Entry<NetworkType, NetworkTypeStats> e : networkTypeMap.entrySet()) {
				NetworkTypeStats t = e.getValue();
				sb.append(",networktype:").append(e.getKey());
				sb.append(",info:").append(t);
			}
		}
		return sb.toString();
	}
	
	private static final String NETWORK_TYPE_MAP_KEY = "Network_Type_Map_Summary_Key";
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(locationX);
		dest.writeDouble(locationY);
		
		Bundle b = new Bundle();
		b.putSerializable(NETWORK_TYPE_MAP_KEY, networkTypeMap);
		dest.writeBundle(b);
	}

}
