/*
 * Holds one suspicious-request record, queued from addSuspiciousReq for storing.
 */
package com.pelvitec.db;

final class SuspiciousReqLog {
    long	timestamp;
    int		appId;
    String	appName;
    String	host;
    int		dataCategory;
    String  filter;
}
