/*
 * Describes the netLog table, which has one row per profiled network exchange, maps a
 * ProfileRecord onto it, and builds the retention filter plus four per-app count queries. Each
 * query groups rows by app_id, counts them with app_name alongside, and takes two bind arguments
 * for the start_time range, with both ends inclusive.
 */
package com.pelvitec.db;

import android.content.ContentValues;
import android.text.format.DateUtils;

import com.pelvitec.crypto.TaggedLogger;

public class NetLogTable {
	private static final TaggedLogger	log				= TaggedLogger.getInstance(NetLogTable.class);
	private static int					retentionDays	= 31;

	public static final String createTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(getTableName()).append("(")
			.append("id INTEGER PRIMARY KEY,")
			.append("start_time INTEGER,").append("end_time INTEGER,")
			.append("from_app_bytes INTEGER,").append("to_app_bytes INTEGER,")
			.append("from_network_bytes INTEGER,").append("to_network_bytes INTEGER,")
			.append("app_name TEXT,").append("app_id INTEGER,")
			.append("operation INTEGER,").append("radio_awareness INTEGER,")
			.append("conn_idle INTEGER,")
			.append("idle INTEGER,")
			.append("ad_filter TEXT,")
		    .append("data_category INTEGER,")
            .append("network_status INTEGER")
			.append(")");
		return sb.toString();
	}

	public static final String getTableName() {
		return "netLog";
	}

	public static final ContentValues toContentValues(ProfileRecord netlog) {
		ContentValues tempValue = new ContentValues();
		tempValue.put("start_time", netlog.startTime);
		tempValue.put("end_time", netlog.endTime);
		tempValue.put("from_app_bytes", netlog.fromAppBytes);
		tempValue.put("to_app_bytes", netlog.toAppBytes);
		tempValue.put("from_network_bytes", netlog.fromNetworkBytes);
		tempValue.put("to_network_bytes", netlog.toNetworkBytes);
		tempValue.put("app_name", netlog.appName);
		tempValue.put("app_id", netlog.appId);
		tempValue.put("operation", netlog.operation);
		tempValue.put("radio_awareness", netlog.radioAwareness);
		// TriState values go in by ordinal, as they do in eventlog.
		tempValue.put("conn_idle", netlog.connIdle.ordinal());
		tempValue.put("idle", netlog.idle.ordinal());
		tempValue.put("ad_filter", netlog.adFilter);
		tempValue.put("data_category", netlog.dataCategory);
		tempValue.put("network_status", netlog.networkStatus);
		return tempValue;
	}

	public static final String getExpiredWhereClause() {
		// Expiry goes by start_time, so a long-running exchange is kept or dropped according to
		// when it began.
		long expiredTime = TimeUtils.getDayStart(System.currentTimeMillis(), false) - retentionDays * DateUtils.DAY_IN_MILLIS;
		return "start_time<" + expiredTime;
	}

	/**
	 * Formats to SELECT COUNT(),app_name FROM netLog WHERE operation=N AND start_time>=? AND
	 * start_time<=? GROUP BY app_id. N is the PREEMPTIVE_SOCKET_CLOSURE ordinal written into the
	 * text, so it must match what notifyNetLog stored as the operation.
	 */
	public static final String getPreemptiveClosureCountQuery() {
		return String.format("SELECT COUNT(),%s FROM %s WHERE %s=%d AND %s GROUP BY %s", "app_name", "netLog",
			"operation", MessageType.PREEMPTIVE_SOCKET_CLOSURE.ordinal(), "start_time>=? AND start_time<=?", "app_id");
	}

	/**
	 * Same shape, but it filters on radio_awareness equal to the RADIO_UP ordinal of
	 * TriggerReason.
	 */
	public static final String getRadioUpCountQuery() {
		return String.format("SELECT COUNT(),%s FROM %s WHERE %s=%d AND %s GROUP BY %s", "app_name", "netLog",
			"radio_awareness", TriggerReason.RADIO_UP.ordinal(), "start_time>=? AND start_time<=?", "app_id");
	}

	/**
	 * Counts PROXY_SYNTH_KA operations that carried bytes from the app; the next query counts
	 * those that carried bytes to the network.
	 */
	public static final String getProxySynthKaAppBytesQuery() {
		return String.format("SELECT COUNT(),%s FROM %s WHERE %s=%d AND %s>0 AND %s GROUP BY %s", "app_name", "netLog",
			"operation", MessageType.PROXY_SYNTH_KA.ordinal(), "from_app_bytes", "start_time>=? AND start_time<=?", "app_id");
	}

	public static final String getProxySynthKaNetBytesQuery() {
		return String.format("SELECT COUNT(),%s FROM %s WHERE %s=%d and %s>0 AND %s GROUP BY %s", "app_name", "netLog",
			"operation", MessageType.PROXY_SYNTH_KA.ordinal(), "to_network_bytes", "start_time>=? AND start_time<=?", "app_id");
	}

}
