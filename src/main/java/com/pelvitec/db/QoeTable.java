/*
 * Describes the QoE table: its name, its CREATE TABLE statement, a mapping from
 * NetworkQualityRecord to ContentValues and a WHERE clause that selects expired rows. The column
 * names are written out as literals in both createTableSql and toContentValues, so renaming a
 * column means changing both. toContentValues never sets id, which is the INTEGER PRIMARY KEY, so
 * SQLite assigns it on insert.
 */
package com.pelvitec.db;

import android.content.ContentValues;
import android.text.format.DateUtils;

public final class QoeTable {
	/**
	 * The number of whole days that rows are kept before expiredWhereClause selects them.
	 */
	private static int retentionDays = 7;
	
	public static String tableName() {
		return "QoE";
	}

	public static String createTableSql() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("CREATE TABLE ").append("QoE").append("(")
		.append("id").append(" INTEGER PRIMARY KEY,")
		.append("timestamp").append(" INTEGER,")
		.append("net_status").append(" INTEGER,")
		.append("server").append(" TEXT,")
		.append("RTT").append(" INTEGER,")		
		.append("packet_loss").append(" INTEGER,")		
		.append("sample_size").append(" INTEGER,")		
		.append("qoe_value").append(" INTEGER,")		
		.append("loc_lv1").append(" TEXT,")
		.append("loc_lv2").append(" TEXT,")
		.append("loc_lv3").append(" TEXT")
		.append(")");
		return sb.toString();
	}
	
	public static ContentValues toContentValues(NetworkQualityRecord record) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", record.timeStamp);
		cv.put("net_status", record.networkType);
		cv.put("server", record.server);
		cv.put("RTT", record.rtt);
		cv.put("packet_loss", record.packetLoss);
		cv.put("sample_size", record.sampleSize);
		cv.put("qoe_value", record.value);
		// Each location is stored as "latitude,longitude" text. A null location1, location2 or
		// location3 throws NullPointerException in formatLocation.
		cv.put("loc_lv1", formatLocation(record.location1));
		cv.put("loc_lv2", formatLocation(record.location2));
		cv.put("loc_lv3", formatLocation(record.location3));
		return cv;
	}
	
	/**
	 * Joins latitude and longitude with a comma and no space.
	 */
	private static String formatLocation(HexCenterLocation loc) {
		return String.valueOf(loc.latitude) + "," + String.valueOf(loc.longitude);
	}
	
	public static String expiredWhereClause() {
		// Rows older than the TimeUtils.getDayStart value minus 7 days expire. 7 × 86,400,000 =
		// 604,800,000 ms.
		long expireTime = TimeUtils.getDayStart(System.currentTimeMillis(), false)- retentionDays * DateUtils.DAY_IN_MILLIS;
		// Compares the value with the timestamp column in milliseconds, so rows written exactly at
		// expireTime are kept.
		return "timestamp" + "<" + expireTime;
	}
}
