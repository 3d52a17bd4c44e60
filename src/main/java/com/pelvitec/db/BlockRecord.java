package com.pelvitec.db;

/**
 * Number of cookies blocked for one application and domain, from the cookieBlocked table.
 */
public final class BlockRecord {
	public String appName;
	public String domain;
	public int count;

	public BlockRecord(String appName, String domain, int count) {
		this.appName = appName;
		this.domain = domain;
		this.count = count;
	}
}
