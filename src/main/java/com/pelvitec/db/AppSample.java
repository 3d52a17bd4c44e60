package com.pelvitec.db;

/**
 * Plain mutable sample record. The constructor takes timeStamp before durationMs, so callers must
 * pass arguments in that order.
 */
public final class AppSample {
    public String appName;
    public long durationMs;
    public int packetCount;
    public int errorCount;
    public long timeStamp;

    public AppSample(String appName, long timeStamp, long durationMs,
            int packetCount, int errorCount) {
        this.appName = appName;
        this.durationMs = durationMs;
        this.packetCount = packetCount;
        this.errorCount = errorCount;
        this.timeStamp = timeStamp;
    }
}
