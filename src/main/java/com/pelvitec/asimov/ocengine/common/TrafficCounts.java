/*
 * Holds one host's byte counts split into Wi-Fi, mobile and roaming traffic. The values are fixed
 * at construction and only read back through getters.
 */
package com.pelvitec.asimov.ocengine.common;

public final class TrafficCounts {
	private String host 	= null;
	private long wifiBytes  = 0;
	private long mobileBytes= 0;
	private long roamingBytes = 0;

	public TrafficCounts(String host, long wifiBytes, long mobileBytes, long roamingBytes) {
		this.host = host;
		this.wifiBytes = wifiBytes;
		this.mobileBytes = mobileBytes;
		this.roamingBytes = roamingBytes;
	}

	public final long getWifiBytes() {
		return wifiBytes;
	}

	public final long getMobileBytes() {
		return mobileBytes;
	}

	public final long getRoamingBytes() {
		return roamingBytes;
	}
	
	public final String getHost() {
		return host;
	}

}
