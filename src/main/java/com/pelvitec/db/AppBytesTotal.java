package com.pelvitec.db;

/**
 * Total bytes of one application in a time range, as summed from netLog.
 */
public final class AppBytesTotal {
	public String appName;
	public String appId;
	public long totalBytes;

	public AppBytesTotal(String appName, String appId, long totalBytes) {
		this.appName = appName;
		this.appId = appId;
		this.totalBytes = totalBytes;
	}
}
