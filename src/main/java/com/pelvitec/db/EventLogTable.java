/*
 * Describes the eventlog table and turns a PowerEvent into a row for it. createTableSql and
 * toContentValues must use the same column names. getExpiredWhereClause gives a WHERE fragment
 * that matches rows older than the retention window.
 */
package com.pelvitec.db;

import android.content.ContentValues;
import android.text.format.DateUtils;

public final class EventLogTable {
	private static int	retentionDays	= 31;

	public static final String createTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(getTableName()).append("(")
			.append("id INTEGER PRIMARY KEY,")
			.append("time_stamp INTEGER,").append("event INTEGER,")
			.append("status INTEGER,")
			.append("conn_idle INTEGER,")
			.append("idle INTEGER")
			.append(")");
		return sb.toString();
	}

	public static final String getTableName() {
		return "eventlog";
	}

	public static final ContentValues toContentValues(PowerEvent eventlog) {
		ContentValues tempValue = new ContentValues();
		tempValue.put("time_stamp", eventlog.timestamp);
		tempValue.put("event", eventlog.event);
		tempValue.put("status", eventlog.status);
		// Both TriState fields are stored by ordinal (UNKNOWN 0, OFF 1, ON 2), so reordering the
		// enum changes how stored rows read.
		tempValue.put("conn_idle", eventlog.connIdle.ordinal());
		tempValue.put("idle", eventlog.idle.ordinal());
		return tempValue;
	}

	public static final String getExpiredWhereClause() {
		long expiredTime = TimeUtils.getDayStart(System.currentTimeMillis(), false) - (retentionDays * DateUtils.DAY_IN_MILLIS);
		return "time_stamp<" + expiredTime;
	}
}
