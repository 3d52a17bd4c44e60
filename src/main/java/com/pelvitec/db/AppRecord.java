/*
 * Package-private holder for one timestamped app entry with text fields.
 */
package com.pelvitec.db;

final class AppRecord {
	long timestamp;
	int networkType;
	String packageName;
	String appName;
	String category;
	String detail;
}
