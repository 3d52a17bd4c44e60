/*
 * Describes the hourlyreport table and maps an AppTimeSavedDetail onto it, one row per package
 * with used and saved minutes over a start-to-end span. Expiry is judged by end_time, not by the
 * timestamp column.
 */
package com.pelvitec.db;

import android.content.ContentValues;
import android.text.format.DateUtils;

import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;

public final class HourlyReportTable {
	private static int	retentionDays	= 31;

	public static final String createTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(getTableName()).append("(")
			.append("id INTEGER PRIMARY KEY,")
            .append("timestamp INTEGER,")
			.append("package TEXT,")
			.append("used_min INTEGER,")
			.append("saved_min INTEGER,")
			.append("start_time INTEGER,")
			.append("end_time INTEGER")
			.append(")");
		return sb.toString();
	}

	public static final String getTableName() {
		return "hourlyreport";
	}

	public static final ContentValues toContentValues(AppTimeSavedDetail log) {
		ContentValues values = new ContentValues();
		values.put("package", log.packageName);
		values.put("used_min", log.usedMinutes);
		values.put("saved_min", log.savedMinutes);
		values.put("start_time", log.startTime);
        values.put("end_time", log.endTime);
		// The timestamp here comes from the clock at the moment the row is built, not from the
		// detail, so it records when the row was written rather than the span it covers.
		values.put("timestamp", System.currentTimeMillis());
		return values;
	}

	public static final String getExpiredWhereClause() {
		long expiredTime = TimeUtils.getDayStart(System.currentTimeMillis(), false) - (retentionDays * DateUtils.DAY_IN_MILLIS);
		return "end_time<" + expiredTime;
	}

}
