/*
 * Builds the trafficLog table's schema, its ContentValues rows and a WHERE clause that selects
 * rows older than 31 days. toContentValues uses the same column names as createTableSql and leaves
 * id for SQLite to assign.
 */
package com.pelvitec.db;

import android.content.ContentValues;
import android.text.format.DateUtils;

/**
 * TrafficLog table builder.
 */
public final class TrafficLogTable {
	

	public static ContentValues toContentValues(TrafficLog log) {
		ContentValues cv = new ContentValues();
		cv.put("time_stamp", log.timestamp);
		cv.put("in_bytes", log.fromBytes);
		cv.put("out_bytes", log.toBytes);
		// The boolean onIdle is stored in the is_mobile column as 1 or 0.
		cv.put("is_mobile", (log.onIdle ? 1 : 0));
		return cv;

	}

	private static int retentionDays = 31;

	public static String tableName() {
		return "trafficLog";
	}

	public static String createTableSql() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("CREATE TABLE ").append("trafficLog").append("(")
				.append("id").append(" INTEGER PRIMARY KEY,")
				.append("time_stamp").append(" INTEGER,")
				.append("in_bytes").append(" INTEGER,")
				.append("out_bytes").append(" INTEGER,")
				.append("is_mobile").append(" INTEGER")
				.append(")");		
		return sb.toString();
	}
	
	public static String expiredWhereClause() {
		// Example: 31 × 86,400,000 gives 2,678,400,000 ms before the start of the day. The product
		// is a long because DAY_IN_MILLIS is a long.
		long expireTime = TimeUtils.getDayStart(System.currentTimeMillis(), false)- retentionDays * DateUtils.DAY_IN_MILLIS;
		return "time_stamp" + "<" + expireTime;		
	}
}
