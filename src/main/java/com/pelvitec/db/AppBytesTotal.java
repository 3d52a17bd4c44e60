package com.pelvitec.db;

/**
 * Total bytes of one application in a time range, as summed from netLog.
 */
public final class AppBytesTotal {
	public String appName;
	public String appId;
	public int totalBytes;

	public AppBytesTotal(String appName, String appId, int totalBytes) {
		this.appName = appName;
		this.appId = appId;
		this.totalBytes = totalBytes;
	}
}
