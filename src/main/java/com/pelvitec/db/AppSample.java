package com.pelvitec.db;

/**
 * Plain mutable sample record. The constructor takes timestamp before networkBytes, so callers
 * must pass arguments in that order.
 */
public final class AppSample {
    public String appName;
    public long networkBytes;
    public int netStatus;
    public int dataCategory;
    public long timestamp;

    public AppSample(String appName, long timestamp, long networkBytes,
            int netStatus, int dataCategory) {
        this.appName = appName;
        this.networkBytes = networkBytes;
        this.netStatus = netStatus;
        this.dataCategory = dataCategory;
        this.timestamp = timestamp;
    }
}
