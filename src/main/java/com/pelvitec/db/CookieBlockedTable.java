/*
 * Builds the CREATE TABLE statement for cookieBlocked, with one row per record holding a
 * timestamp, the app id and name, the host, the domain and the matched text.
 */
package com.pelvitec.db;

public final class CookieBlockedTable {
	public static final String createTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE cookieBlocked").append("(")
			.append("id INTEGER PRIMARY KEY,")
			.append("time_stamp INTEGER,")
			.append("app_id INTEGER,")
			.append("app_name TEXT,")
			.append("host TEXT,")
			.append("domain TEXT,")
			.append("match TEXT")
			.append(")");
		return sb.toString();
	}
}
