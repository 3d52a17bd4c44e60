/*
 * Package-private holder for one timestamped host and port event.
 */
package com.pelvitec.db;

final class EventRecord {
	long timestamp;
	int networkType;
	String packageName;
	String hostName;
	int port;
	short flagA;
	short flagB;
	long duration;
}
