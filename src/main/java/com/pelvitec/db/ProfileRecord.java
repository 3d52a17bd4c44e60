/*
 * Package-private holder for one profiled interval with byte counts, app identity and status
 * attributes.
 */
package com.pelvitec.db;

final class ProfileRecord {
	long startTime;
	long endTime;
	int fromAppBytes;
	int toAppBytes;
	int fromNetworkBytes;
	int toNetworkBytes;
	String appName;
	int appId;
	int operation;
	int radioAwareness;
	TriState connIdle;
	TriState idle;
	String adFilter;
	int dataCategory;
	int networkStatus;
}
