/*
 * Builds the CREATE TABLE statement for the suspiciousReq table. The id column is an INTEGER
 * PRIMARY KEY, and the other columns hold the time stamp, app id and name, host, data category and
 * filter text.
 */
package com.pelvitec.db;

/**
 * Shared suspicious requests table builder.
 */
public final class SuspiciousRequestTable
{
	public static String createTableSql()
	{
		StringBuilder sb = new StringBuilder(128);
		sb.append("CREATE TABLE ").append("suspiciousReq").append("(")
		.append("id").append(" INTEGER PRIMARY KEY,")
		.append("time_stamp").append(" INTEGER,")
		.append("app_id").append(" INTEGER,")
		.append("app_name").append(" TEXT,")
		.append("host").append(" TEXT,")
		.append("data_category").append(" INTEGER,")
		.append("filter").append(" TEXT")
		.append(")");
		return sb.toString();
	}
}
