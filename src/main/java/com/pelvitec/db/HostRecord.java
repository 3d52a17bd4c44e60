/*
 * Package-private holder for one timestamped host, address and port entry.
 */
package com.pelvitec.db;

final class HostRecord {
	long timestamp;
	int networkType;
	String host;
	String address;
	int port;
}
