/*
 * Describes the hourlyCategoryBytesReport table, maps an AppSample onto its columns, and builds
 * the WHERE fragment that selects rows past retention. Its time column is spelled timestamp, not
 * time_stamp as in eventlog, so filters on this table must use that name.
 */
package com.pelvitec.db;

import android.content.ContentValues;
import android.text.format.DateUtils;

public final class HourlyCategoryBytesTable {
    private static int retentionDays = 31;

    public static final String createTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(getTableName()).append("(")
            .append("id INTEGER PRIMARY KEY,")
            .append("timestamp INTEGER,")
            .append("network_bytes INTEGER, ")
            .append("net_status INTEGER,")
            .append("data_category INTEGER,")
            .append("app_name TEXT")
            .append(")");
        return sb.toString();
    }

    public static final String getTableName() {
        return "hourlyCategoryBytesReport";
    }

    public static final ContentValues toContentValues(AppSample log) {
        ContentValues values = new ContentValues();
        values.put("network_bytes", log.networkBytes);
        values.put("net_status", log.netStatus);
        values.put("data_category", log.dataCategory);
        values.put("app_name", log.appName);
        values.put("timestamp", log.timestamp);
        return values;
    }

    public static final String getExpiredWhereClause() {
        long expiredTime = System.currentTimeMillis();
        expiredTime = TimeUtils.getDayStart(expiredTime,false);
        // The product is computed as a long because DAY_IN_MILLIS is a long: 31 days is
        // 2,678,400,000 ms, which is more than an int can hold.
        expiredTime = expiredTime - (retentionDays * DateUtils.DAY_IN_MILLIS);
        // Rows whose timestamp is earlier than this cutoff match.
        return "timestamp<" + expiredTime;
    }

}
