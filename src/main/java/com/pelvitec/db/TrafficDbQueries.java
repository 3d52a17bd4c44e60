/*
 * Reads traffic, idle-time, blocking, ad, QoE and time-saved statistics out of SQLite tables and
 * turns the rows into lists, maps or single totals for callers. Each method that opens a cursor
 * builds or picks SQL from the static constants, binds any parameters as strings, walks the
 * cursor, catches and logs any Exception and closes the cursor in finally. A failing query
 * therefore gives an empty, zero or partial result instead of throwing. Several methods append
 * GROUP BY or extra AND clauses to the base strings, and some chain other queries: on-time
 * counting falls back from the event log to NetLog, category totals mix hourly and raw NetLog
 * rows, and ad info merges three reads. Shared state is limited to constant SQL strings, one
 * comparator and the singleton.
 */
package com.pelvitec.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.pelvitec.asimov.ocengine.common.AppADInfo;
import com.pelvitec.asimov.ocengine.common.AppHostProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppProfileChange;
import com.pelvitec.asimov.ocengine.common.AppProfileInfo;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.ByteUtils;
import com.pelvitec.asimov.ocengine.common.SuspiciousActInfo;
import com.pelvitec.asimov.ocengine.datacontrol.AppTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TrafficDbQueries {

	private static final TaggedLogger log = TaggedLogger.getInstance(TrafficDbQueries.class);
	
	/**
	 * Created eagerly; countOnTimeMillis uses it as the receiver for the instance method
	 * countTotalOnTime, which passes itself to each TimedStatus it builds.
	 */
	private static TrafficDbQueries instance = new TrafficDbQueries();
	
	/**
	 * Column 0 must be the timestamp and column 1 the status, because countTotalOnTime reads the
	 * cursor by those positions.
	 */
	private static final String[] connIdleColumns = new String[] {"time_stamp", "conn_idle"};
	private static final String[] idleColumns = new String[] {"time_stamp", "idle"};
	/**
	 * Status of the newest event strictly before the bound time; extendedOnTime uses it to learn
	 * whether the state was already ON when the window opened. The idle variant below differs only
	 * in the column read.
	 */
	private static final String connIdleQuery = "SELECT conn_idle FROM " + EventLogTable.getTableName() + 
	" WHERE time_stamp <? ORDER BY time_stamp DESC LIMIT 1";
	private static final String idleQuery = "SELECT idle FROM " + EventLogTable.getTableName() + 
	" WHERE time_stamp <? ORDER BY time_stamp DESC LIMIT 1";
	/**
	 * latestEventLogTime keeps its default of 0 when this returns no row.
	 */
	private static final String latestEventTimeQuery = "SELECT time_stamp FROM " + EventLogTable.getTableName() +
	" ORDER BY time_stamp DESC LIMIT 1";
	
	/**
	 * NetLog fallback for countOnTimeMillis: one row with start_time in the window, with no
	 * ordering requested; unchangedStatusDuration reads column 0 as the status and column 1 only
	 * for logging.
	 */
	private static final String connIdleHourlyQuery = "SELECT conn_idle,start_time FROM " + NetLogTable.getTableName() + 
	" WHERE start_time>=? AND start_time<=? LIMIT 1";
	private static final String idleHourlyQuery = "SELECT idle,start_time FROM " + NetLogTable.getTableName() + 
	" WHERE start_time>=? AND start_time<=? LIMIT 1";

	/**
	 * Only rows whose idle column equals TriState.ON's ordinal are summed, and that ordinal is
	 * written into the SQL text, so reordering TriState changes which rows match. Callers append
	 * GROUP BY, so this string must end with its WHERE conditions.
	 */
	private static final String appBytesQuery = "SELECT SUM(from_network_bytes), SUM(to_network_bytes),app_name FROM " +
		NetLogTable.getTableName() +
		" WHERE idle=" + TriState.ON.ordinal() +
		" AND start_time>=? AND start_time<=?";
	
	/**
	 * Order matters: queryTimeSavedDetails reads package, used, saved, start and end by positions
	 * 0 to 4.
	 */
	private static final String[] timeSavedColumns = new String[] {"package",
		"used_min", 
		"saved_min",
		"start_time",
		"end_time",
	};
	
	
	private static final String latestHourlyReportQuery = "SELECT end_time FROM " + HourlyReportTable.getTableName() +
	" ORDER BY end_time DESC LIMIT 1";
		
	private static final String latestHourlyCategoryQuery = "SELECT timestamp FROM " + HourlyCategoryBytesTable.getTableName() +
	" ORDER BY timestamp DESC LIMIT 1";
		
	/**
	 * Only reports lying wholly inside the range count, since both start_time and end_time are
	 * bounded; queryDailyTimeSaved appends either GROUP BY package or AND package=?.
	 */
	private static final String timeSavedTotalQuery = "SELECT SUM(used_min), SUM(saved_min),package FROM " +
		HourlyReportTable.getTableName() +
		" WHERE start_time>=? AND end_time<=?";
	
	/**
	 * The network-side and app-side total queries share the column order (from, to, name, id), so
	 * queryApplicationTotals reads either with one loop after appending GROUP BY app_id.
	 */
	private static final String appTotalBytesQuery = "SELECT SUM(from_network_bytes), SUM(to_network_bytes),app_name,app_id FROM " +
		NetLogTable.getTableName() + 
		" WHERE start_time>=? AND start_time<=?";
	
	private static final String appTotalAppBytesQuery = "SELECT SUM(from_app_bytes), SUM(to_app_bytes),app_name,app_id FROM " +
		NetLogTable.getTableName() + 
		" WHERE start_time>=? AND start_time<=?";
	
	/**
	 * Base for both NetLog category reads; network_status sits at column 4 for
	 * queryCategoryBytesFromNetLog, while addCategoryBytesByNetwork binds it as a third parameter.
	 * Both append a non-zero-bytes filter before their GROUP BY.
	 */
	private static final String categoryNetworkBytesQuery = "SELECT SUM(from_network_bytes), SUM(to_network_bytes),data_category,app_name,network_status FROM " +
	NetLogTable.getTableName() + 
	" WHERE start_time>=? AND start_time<=?";
	
	/**
	 * The upper bound is exclusive here, unlike the NetLog queries, so when
	 * queryCategoryTotalBytes splits a range, hourly rows stamped exactly at the split time are
	 * left out while NetLog rows starting then are counted.
	 */
	private static final String categoryHourlyBytesQuery = "SELECT SUM(network_bytes),data_category,app_name,net_status,timestamp FROM " +
	HourlyCategoryBytesTable.getTableName() + 
	" WHERE timestamp>=? AND timestamp<?";
	
	/**
	 * queryTrafficBytes appends AND is_mobile=? so mobile and non-mobile traffic are summed
	 * separately.
	 */
	private static final String trafficTotalQuery = "SELECT SUM(in_bytes), SUM(out_bytes) FROM " +
	TrafficLogTable.tableName() +
	" WHERE time_stamp>=? AND time_stamp<=?";
	
	/**
	 * Orders and de-duplicates the grouped BlockDataInfo objects in the TreeSets of both
	 * blocked-data queries.
	 */
	private static Comparator<BlockDataInfo> blockDataComparator = new BlockDataComparator();
	
	/**
	 * The time range is optional, so callers append start_time conditions only when an end time is
	 * given, then GROUP BY app_id,ad_filter; the column order is read by position in
	 * queryAppAdInfos.
	 */
	private static final String adBytesQuery = "SELECT SUM(from_app_bytes), SUM(to_app_bytes), COUNT(ad_filter),app_name,ad_filter,app_id FROM " +
		NetLogTable.getTableName() + 
		" WHERE ad_filter !=''  AND from_app_bytes >0 ";
	
	/**
	 * Same rows as adBytesQuery narrowed to to_network_bytes=0, counted per app and filter by
	 * queryBlockedAdCounts.
	 */
	private static final String blockedAdQuery = "SELECT COUNT(ad_filter),app_name,ad_filter,app_id FROM " +
		NetLogTable.getTableName() + 
		" WHERE ad_filter !=''  AND from_app_bytes>0 AND to_network_bytes=0";
	
/**
 * Sorting by location, then network, then newest first is what queryQoeInfos relies on to treat
 * equal neighbours as one group and take each group's first row as its most recent value. The
 * three level queries differ only in the location column.
 */
private static final String qoeLv1Query = "SELECT qoe_value, net_status,loc_lv1,timestamp FROM " + QoeTable.tableName() +
" WHERE timestamp>=? AND timestamp<? ORDER BY loc_lv1 ASC,net_status,timestamp DESC";

private static final String qoeLv2Query = "SELECT qoe_value, net_status,loc_lv2,timestamp FROM " + QoeTable.tableName() +
" WHERE timestamp>=? AND timestamp<? ORDER BY loc_lv2 ASC,net_status,timestamp DESC";

private static final String qoeLv3Query = "SELECT qoe_value, net_status,loc_lv3,timestamp FROM " + QoeTable.tableName() +
" WHERE timestamp>=? AND timestamp<? ORDER BY loc_lv3 ASC,net_status,timestamp DESC";

private static final String qoeTimestampQuery = "SELECT timestamp, qoe_value FROM " + QoeTable.tableName() +
" WHERE ";

private TrafficDbQueries() {}

/**
 * Get time span from startTime to endTime.
 * 
 * @param endTime: the later sample time
 * @param startTime: the earlier sample time
 * @return the time span in milliseconds, or 0 when endTime is before startTime
 */
private static long durationBetween(long endTime, long startTime) {
	// Reversed spans clamp to 0 so callers can sum results without sign checks:
	// durationBetween(5000, 2000) is 3000, while durationBetween(2000, 5000) is 0 and logs an
	// error.
	if (endTime < startTime) {
		if (TaggedLogger.isErrorEnabled()) {
			log.error("wrong calculation with starttime:" + startTime +
				" endtime: " + endTime);
		}
		return 0L;
	} else {
		if (TaggedLogger.isFineTraceEnabled()) {
			log.fineTrace("valid duration " + startTime + " - " + endTime);
		}
		return endTime - startTime;
	}
}

/**
 * @param db EventLog database
 * @return the sample time of latest EventLogs
 */
public static long latestEventLogTime(final SQLiteDatabase db) {
	// Stays 0 when the table is empty or the query throws, so callers cannot tell those cases
	// apart from a stored time of 0.
	long latestEventLogTimestamp = 0l;
	Cursor cursor = null;
	try {
        cursor = db.rawQuery(latestEventTimeQuery, null);
        if (cursor.moveToNext()) {
        	latestEventLogTimestamp = cursor.getLong(0);
        	if (TaggedLogger.isDebugEnabled()) {
        		log.debug("get latest event log at " + latestEventLogTimestamp + "/" + new Date(latestEventLogTimestamp));
        	}
        } else {
        	if (TaggedLogger.isDebugEnabled()) {
        		log.debug("get none event log");
        	}
        }
        
    } catch (Exception e) {
        // just dump the error and ignore
        if (TaggedLogger.isErrorEnabled()) {
        	log.errorWithThrowable("query latest event log failed with error ", e);
        }
    } finally {
		if (cursor != null) {
			cursor.close();
		}
    }
    return latestEventLogTimestamp;
}

/**
 * @param db EventLog database
 * @return how long between the startTime and endTime it is connected or is IDLE
 */
public static long countOnTimeMillis(final SQLiteDatabase db, long startTime, long endTime, boolean connIdle) {
	// Counts milliseconds in [startTime, endTime] during which the chosen status (connected-idle
	// or idle) was ON, first from the event log and, when that yields nothing, from a single
	// NetLog row.
	long totalTime = instance.countTotalOnTime(db, connIdle ? connIdleColumns : idleColumns,
		"time_stamp>=? AND time_stamp<=?", startTime, endTime, connIdle);

	// countTotalOnTime returns -1 when it read no usable event in the window; the window is then
	// treated as one unchanged state and the NetLog row decides whether the whole span counts. A
	// result of 0 from the event log is kept as is.
	if (totalTime == -1l) {
		totalTime = unchangedStatusDuration(db, connIdle ? connIdleHourlyQuery : idleHourlyQuery, startTime, endTime);
	}

	return totalTime;
}

/**
 * Adds the stretch between the window start and the first in-window event when the newest earlier
 * event had status ON; with startTime 1000, firstTime 1600 and an ON event at 900, it returns 600.
 * No earlier event, a non-ON status or a failed query all give 0.
 */
private static long extendedOnTime(SQLiteDatabase db, String lastEventQuery, long startTime, long firstTime) {
	boolean connected = false;
	Cursor lastIdleQuery = null;
	try {
		lastIdleQuery = db.rawQuery(lastEventQuery,
				new String[]{startTime+""});
		if (lastIdleQuery.moveToNext()) {
			int status = lastIdleQuery.getInt(0);
			if (TriState.ON.ordinal() == status) {
				connected = true;
			}
			
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("get last status: " + connected 
						+ " before " + startTime);
			}		
		}
	} catch (Exception e) {
		// just dump the error and ignore
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("countExtendedOnTime failed with error ", e);
		}
	} finally {
		if (lastIdleQuery != null) {
			lastIdleQuery.close();
		}
	}
	return connected ? durationBetween(firstTime, startTime) : 0;
}

/**
 * Walks the window's events in time order and adds each gap whose opening event was ON, then pads
 * both ends: extendedOnTime covers the time before the first event, and an ON last event runs on
 * to endTime. Example with events at 100 ON, 400 OFF, 700 ON over 0 to 1000 and an ON event before
 * 0: the gaps give 300, the leading pad 100, the trailing pad 300, total 700. Returns -1 when no
 * event was read.
 */
private long countTotalOnTime(SQLiteDatabase db, String[] columns, String sqlStr, long startTime,
		long endTime, boolean isConnectedIdle) {

	Cursor cursor = null;
	long totalTime = 0l;
	long totalTimeExtended = -1l;
	long lastTime = 0l;
	boolean connectedIdle = false;
	// previous event seen while walking the log
	TimedStatus lastTimeOn = new TimedStatus(this, 0L, false);
	TimedStatus firstEvent = null;
	TimedStatus lastEvent = null;

	try {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(EventLogTable.getTableName());
		// Sorting by time_stamp is required, because each gap is measured from the row before it.
		cursor = qb.query(db,
						columns,
						sqlStr,
						new String[] {
							startTime+"", endTime+""
						}, null, null,
			"time_stamp");

		while (cursor.moveToNext()) {
			lastTime = cursor.getLong(0);
			int status = cursor.getInt(1);
			// Any value other than TriState.ON's ordinal, unknown included, counts as off.
			if (TriState.ON.ordinal() == status) {
				connectedIdle = true;
			} else {
				connectedIdle = false;
			}
			if (firstEvent == null) {
				firstEvent = new TimedStatus(this, lastTime, connectedIdle);
				if (TaggedLogger.isDebugEnabled()) {
					log.debug("countTotalOnTime firstEvent " + firstEvent.toString() 
							+ (isConnectedIdle ? "when connected idle" : " when idle"));
				}
			}

			// A stored timestamp of 0 means no earlier row has been seen, so the first row opens a
			// gap without closing one; only gaps that began in an ON state are added.
			if (0 != lastTimeOn.timestamp && lastTimeOn.status) {
				totalTime += durationBetween(lastTime, lastTimeOn.timestamp);
			}

			// Every row becomes the start of the next gap, whatever its status.
			lastTimeOn.timestamp = lastTime;
			lastTimeOn.status = connectedIdle;
		}

		// lastTime is non-zero once a row with a non-zero time was read, so lastEvent stands for
		// the final row of the window.
		if (0 != lastTime) {
			lastEvent = new TimedStatus(this, lastTime, connectedIdle);
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("countTotalOnTime lastEvent " + lastEvent.toString() 
						+ (isConnectedIdle ? "when connected idle" : "when idle"));
			}
		}
	} catch (Exception e) {
		// just dump the error and ignore
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query total time failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}

	if (firstEvent == null || lastEvent == null) {
		if (TaggedLogger.isDebugEnabled()) {
			log.debug("countTotalOnTime no event log " 
					+ (isConnectedIdle ? "when connected idle" : "when idle"));
		}		
	} else {
		// The status before the window is looked up only when events exist, and the first event's
		// time ends that leading stretch.
		totalTimeExtended = totalTime + extendedOnTime(db, isConnectedIdle ? connIdleQuery : idleQuery, startTime, firstEvent.timestamp);
		// An ON final event is taken to last until endTime; an OFF one adds nothing.
		totalTimeExtended += lastEvent.status ? durationBetween(endTime, lastEvent.timestamp) : 0;
		if (TaggedLogger.isInfoEnabled()) {
			log.info("countTotalOnTime total:" + (totalTime/1000) + "sec totalWithExtended:" + (totalTimeExtended/1000) + 
					"sec " + (isConnectedIdle ? "when connected idle" : "when idle"));
		}
	}

	return totalTimeExtended;
}


/**
 * 
 * @param db NetLog database
 * @param startTime query start time
 * @param endTime query end time
 * @param sql count query returning count and app name
 * @return HashMap<app name, count>
 */
private static HashMap<String, Integer> queryCountsBySql(final SQLiteDatabase db, long startTime, long endTime, String sql) {
	// The SQL must take start and end as its two parameters and return a count in column 0 and an
	// app name in column 1; a later row with the same app name overwrites the earlier count. After
	// a failure the map holds whatever was read before it.
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Enter queryNumberForOptimaztion from: "
				+ new Date(startTime) + " to: " + new Date(endTime)
				+ " sql: " + sql);
	}

	HashMap<String, Integer> appBlockedCountMap = new HashMap<String, Integer>();

	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	qb.setTables(NetLogTable.getTableName());
	Cursor cursor = null;
	try {
		cursor = db.rawQuery(sql, new String[] {
			startTime+"", endTime+""
		});
		while (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			String appName = cursor.getString(1);
			
			if (TaggedLogger.isFineTraceEnabled()) {
				log.fineTrace("queryNumberForOptimaztion sql for app: " + appName + " count: " + count);
			}
			
			appBlockedCountMap.put(appName, count);
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query queryNumberForOptimaztion failed " + sql + ";with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Leave queryNumberForOptimaztion.");
	}
	return appBlockedCountMap;
}


/**
 * Get Host profiles from ProfileAppHost for any application
 * @param db
 * @param appId
 * @return
 */
public static List<AppHostProfileInfo> queryAppHostProfiles(final SQLiteDatabase db, int appId) {
	// Builds one AppHostProfileInfo per ProfileAppHost row for the given app id, with no ordering
	// requested; any exception ends the loop and returns the profiles gathered so far.
	List<AppHostProfileInfo> hostProfiles = new ArrayList<AppHostProfileInfo>();	
	if (TaggedLogger.isFineTraceEnabled()) {
		log.fineTrace("queryAppTrafficProfile, " + " appid:" + appId);
	}
	
	String[] columns = new String[] {
			"host", "data_category", 
			"protocols", "ports", 
			"bytes"
	};

	String whereClause = "app_id=?";
	String[] whereArgs = new String[] {appId + ""};
	
	Cursor cursor = null;
	try {
		cursor = db.query(ProfileAppHostTable.getTableName(), 
				columns, whereClause, whereArgs, null, null, null);
		while (cursor.moveToNext()) {
			String host = cursor.getString(0);
			int category = cursor.getInt(1);
			int protocols = cursor.getInt(2);
			String str_ports = cursor.getString(3);
			int bytes = cursor.getInt(4);
			
			// The ports column holds a comma-separated list, so "80,443" becomes the entries "80"
			// and "443"; the pieces stay strings and are neither trimmed nor checked.
			String[] strArrayStr = str_ports.split(",");
			ArrayList<String> portList= new ArrayList<String>();  
			portList.addAll(Arrays.asList(strArrayStr));
			
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("querySuspiciousActInfo datacategory: " + category + " bytes: " + bytes + 
						" protocols: " + protocols +" str_ports: " + str_ports);
			}			

			AppHostProfileInfo appHostProfile = new AppHostProfileInfo(host, 
					category, protocols, bytes, portList);
			hostProfiles.add(appHostProfile);
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("queryProfileChange error:", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	return hostProfiles;
}

/**
 * Get N number of blocked data instances from dcBlocked table
 * @param db
 * @return
 */
public static List<BlockDataInfo> queryRecentBlockedData(final SQLiteDatabase db, long limit, int ms) {
	// Reads at most limit rows of dcBlocked, ordered by app then newest first, and merges runs of
	// rows into BlockDataInfo groups. ms is a window in seconds: a row joins the open group when
	// it has the same app name and the group's getTime() minus the row time is under ms*1000
	// milliseconds. Closed groups go into a TreeSet, so the output follows blockDataComparator and
	// a group it rates equal to an earlier one is dropped.
	List<BlockDataInfo> infos = new ArrayList<BlockDataInfo>();
	TreeSet<BlockDataInfo> sortedInfos = new TreeSet<BlockDataInfo>(blockDataComparator);
	String[] columns = new String[] {
			"app_name", "host",
			"data_category", "time_stamp",	
	};

	Cursor cursor = null;
	BlockDataInfo bdInfo = null;
	try {
		cursor = db.query("dcBlocked", 
				columns, null, null, null, null,
				"app_name ASC, time_stamp DESC", "0," + limit);
		while (cursor.moveToNext()) {
			String appName = cursor.getString(0);
			String host = cursor.getString(1);
			int dataCategory = cursor.getInt(2);
			long timeMillis = cursor.getLong(3);
			
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryDCBlocked app: " + appName	+ " host: " + host + " type: " + dataCategory +
					"time: " + timeMillis);
			}			

			if (bdInfo == null) {
				bdInfo = new BlockDataInfo(timeMillis, appName);
				bdInfo.addBlockObject(dataCategory, host);
			} else {
				// With ms = 60 and a group whose getTime() is 600000, a row at 570000 (30000 ms
				// earlier) joins it, while one at 530000 (70000 ms earlier) closes it and opens a
				// new group; a different app name always closes the group.
				if (bdInfo.getAppName().equals(appName) 
						&& (bdInfo.getTime() - timeMillis < ms * 1000)) {
					bdInfo.addBlockObject(dataCategory, host);					
				} else {
					sortedInfos.add(bdInfo);
					bdInfo = new BlockDataInfo(timeMillis, appName);
					bdInfo.addBlockObject(dataCategory, host);
				}
			}
		}
		// The last open group has no following row to close it, so it is added here.
		if (bdInfo != null) {
			sortedInfos.add(bdInfo);
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("queryDCBlocked error:", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
    for (BlockDataInfo info : sortedInfos) {
		infos.add(info);
    }
	return infos;
}

/**
 * Get network traffic per application in a certain range, counting records with idle on.
 * 
 * @param db NetLog database
 * @return package name with its total bytes
 */
public static List<PackageCount> queryApplicationBytes(final SQLiteDatabase db, long startTime, long endTime) {
	// Sums from- and to-network bytes per app id over rows whose start_time lies in the inclusive
	// range and whose idle column is ON; each PackageCount carries both directions added, so 1200
	// received plus 300 sent gives 1500.
	List<PackageCount> profileList = new ArrayList<PackageCount>();

	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Enter queryApplicationBytes from: "
				+ new Date(startTime) + " to: " + new Date(endTime));
	}

	Cursor cursor = null;
	try {
		
		cursor = db.rawQuery(appBytesQuery +
				" GROUP BY app_id", new String[] {
			startTime+"", endTime+""
		});
		while (cursor.moveToNext()) {
			long fromBytes = cursor.getLong(0);
			long toBytes = cursor.getLong(1);
			String appName = cursor.getString(2);
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryApplicationBytes app: " + appName + " byte: " + (fromBytes + toBytes));
			}
			profileList.add(new PackageCount(appName, (fromBytes + toBytes)));
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query total time saved failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}

	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Leave queryApplicationBytes.");
	}
	return profileList;
}

/**
 * Get blocked data instances in a time range from dcBlocked table
 * @param db
 * @return
 */
public static List<BlockDataInfo> queryBlockedDataInRange(final SQLiteDatabase db, long startTime, long endTime, int ms) {
	// Same grouping as queryRecentBlockedData but over every dcBlocked row whose time lies in the
	// inclusive range, with no row cap; app names are compared with TextUtils.equals, which also
	// treats two nulls as equal.
	List<BlockDataInfo> infos = new ArrayList<BlockDataInfo>();
	TreeSet<BlockDataInfo> sortedInfos = new TreeSet<BlockDataInfo>(blockDataComparator);
	String[] columns = new String[] {
			"app_name", "host",
			"data_category", "time_stamp",	
	};

	Cursor cursor = null;
	BlockDataInfo bdInfo = null;
	try {
		cursor = db.query("dcBlocked", 
				columns, 
				"time_stamp>=? AND time_stamp<=?", new String[] {
				startTime+"", endTime+""
			}, null, null,
			"app_name ASC, time_stamp DESC");
		while (cursor.moveToNext()) {
			String appName = cursor.getString(0);
			String host = cursor.getString(1);
			int dataCategory = cursor.getInt(2);
			long timeMillis = cursor.getLong(3);
			
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryDCBlocked app: " + appName	+ " host: " + host + " type: " + dataCategory +
					"time: " + timeMillis);
			}			

			if (bdInfo == null) {
				bdInfo = new BlockDataInfo(timeMillis, appName);
				bdInfo.addBlockObject(dataCategory, host);
			} else {
				if (TextUtils.equals(bdInfo.getAppName(), appName) 
						&& (bdInfo.getTime()-timeMillis < ms*1000)) {
					bdInfo.addBlockObject(dataCategory, host);					
				} else {
					sortedInfos.add(bdInfo);					
					bdInfo = new BlockDataInfo(timeMillis, appName);
					bdInfo.addBlockObject(dataCategory, host);
				}
			}
		}
		if (bdInfo != null) {
			sortedInfos.add(bdInfo);
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("queryDCBlocked error:", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
    for (BlockDataInfo info : sortedInfos) {
		infos.add(info);
    }
	return infos;
}


/**
 * Builds one CategoryTrafficInfo per DataCategory that receives bytes, taking bytes from the
 * hourly table up to latestHourlyCategoryTimestamp and from NetLog after it. Example: start 0, end
 * 10h and latest 6h read hourly rows in [0,6h) and NetLog rows in [6h,10h]; a latest time at or
 * before 0 uses NetLog only, one at or after 10h uses the hourly table only. The ALL category's
 * mobile and wifi totals are then raised to the TrafficLog totals when those are larger.
 */
public static List<CategoryTrafficInfo> queryCategoryTotalBytes(final SQLiteDatabase db, long startTime, long endTime, long latestHourlyCategoryTimestamp) {

	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Enter queryCategoryTotalBytes from:"
				+ new Date(startTime) + " to:" + new Date(endTime) 
				+ " latestHourlyCategoryTimestamp: " + new Date(latestHourlyCategoryTimestamp));
	}
	Map<DataCategory, CategoryTrafficInfo> map  = new HashMap<DataCategory, CategoryTrafficInfo>();

	// Each network type gets its own query pass so bytes stay split by network inside each
	// CategoryTrafficInfo.
	for (NetworkType network : NetworkType.values()) {
		if (latestHourlyCategoryTimestamp <= startTime) {
			addCategoryBytesByNetwork(db, startTime, endTime, network, map);
		} else if (latestHourlyCategoryTimestamp >= endTime) {
			addCategoryBytesFromHourly(db, startTime, endTime, network, map);
		} else {
			addCategoryBytesFromHourly(db, startTime, latestHourlyCategoryTimestamp, network, map);
			addCategoryBytesByNetwork(db, latestHourlyCategoryTimestamp, endTime, network, map);
		}
	}
	// Only the ALL entry is checked against TrafficLog; per-category figures keep the NetLog and
	// hourly sums.
	CategoryTrafficInfo info = map.get(DataCategory.DATA_CATEGORY_ALL);
			
	if(info != null) {
		AppTrafficInfo appInfo = info.getTotalTraffic();
		if(appInfo != null) {
			long mobileTotalBytes = queryTrafficBytes(db, startTime, endTime, true);
			long wifiTotalBytes = queryTrafficBytes(db, startTime, endTime, false);
			if(TaggedLogger.isDebugEnabled()){
				log.debug("adjustTotalTrafficBytes " + "mobile " +
						 appInfo.getBytes(NetworkType.MOBILE) + ":" + mobileTotalBytes + " wifi " + 
						 appInfo.getBytes(NetworkType.WIFI) + ":"  + wifiTotalBytes);				
			}
			// The adjustment only ever raises a figure: if TrafficLog shows 5000 mobile bytes and
			// the category sums give 4200, mobile becomes 5000, while sums of 6000 would stay
			// 6000.
			if(appInfo.getBytes(NetworkType.MOBILE) < mobileTotalBytes) {
				appInfo.setBytes(NetworkType.MOBILE, mobileTotalBytes);
			}
		
			if(appInfo.getBytes(NetworkType.WIFI) < wifiTotalBytes) {
				appInfo.setBytes(NetworkType.WIFI, wifiTotalBytes);
			}			
		}
	}
	List<CategoryTrafficInfo> infos = new ArrayList<CategoryTrafficInfo>();
    // The list follows HashMap iteration order, so category order is not defined.
    for (CategoryTrafficInfo catInfo : map.values()) {
		infos.add(catInfo);
    }
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Leave queryCategoryTotalBytes.");
	}
	return infos;
}

/**
 * Returns one QoeInfo per distinct location string, each holding, per network, the sum and count
 * of QoE values plus the newest value and its time. QoeLevel ordinals 0, 1 and 2 pick the location
 * column; any other ordinal returns an empty list without querying.
 */
public static List<QoeInfo> queryQoeInfos(final SQLiteDatabase db, 
		long startTime, long endTime, QoeLevel level) {
	if(TaggedLogger.isDebugEnabled()){
		log.debug("Enter queryQoEInfs startTime: " + new Date(startTime) 
				+", endTime: " + new Date(endTime));
	}
	
	List<QoeInfo> qoeInfos = new ArrayList<QoeInfo>();
	QoeInfo qoeInfo =  null;
	Cursor cursor = null;
	try {
		String sql = qoeLv1Query;
		switch(level.ordinal()) {
		case 0:
			sql = qoeLv1Query;
			break;
		case 1:
			sql = qoeLv2Query;
			break;
		case 2:
			sql = qoeLv3Query;
			break;
		default:
			return qoeInfos;
		}
		cursor = db.rawQuery(sql,
			 new String[] { 
			startTime+"", endTime+""
		});
		
		// preLocation starts empty, so the first row always opens a new QoeInfo.
		int preNetwork = -1;
		String preLocation = "";
		long recentTimeStamp = 0;
		int total = 0;
		int count = 0;
		// value of the newest row of the current group (rows are sorted by timestamp DESC)
		int recentQoeValue = 0;
		while (cursor.moveToNext()) {
			int qoeValue = cursor.getInt(0);
			int network = cursor.getInt(1);
			String location= cursor.getString(2);
			long timeStamp = cursor.getLong(3);
			if(TaggedLogger.isDebugEnabled()){
				log.debug("queryQoEInf network:" + network + " location:" + 
			location + " total:" + total + " count:" + count);
			}			

			// The location text is split on a comma and both parts parsed as doubles; the first
			// part, named latitude, goes second to HexCenterLocation. A value without a comma or
			// with a non-number throws, which ends the read and drops the group in progress.
			String[] loc = location.split(",");
			double latitude = Double.valueOf(loc[0]);
			double longitude = Double.valueOf(loc[1]);
	
			HexCenterLocation cellLoc = new HexCenterLocation(longitude, latitude);
			// A change of location or network closes the running (location, network) group; only a
			// location change also starts a new QoeInfo, so several networks at one location share
			// one object. Example: rows A/net0 value 3 at t=20 and 5 at t=10, then A/net1 value 4,
			// then B/net0 value 2 give A with net0 (total 8, count 2, recent 3 at 20) and net1 (4,
			// 1, 4), and B with net0 (2, 1, 2).
			if(!location.equals(preLocation) || preNetwork != network) {
				if(qoeInfo != null) {
	         // previous qoe info
					qoeInfo.putLevel(NetworkType.fromCode(preNetwork), 
							total, count, recentQoeValue,recentTimeStamp);
				}

				if(!location.equals(preLocation)) {
					if(qoeInfo != null) {
						qoeInfos.add(qoeInfo);
					}
					qoeInfo = new QoeInfo(cellLoc);
				}
				count = total = 0;
				// Rows come newest first within a group, so the group's first row supplies the
				// recent value and time.
				recentTimeStamp = timeStamp;
				recentQoeValue = qoeValue;
			}
			count += 1;
			total += qoeValue;
			preNetwork = network;
			preLocation = location;
		}
		// The last group is never followed by a change, so it is stored here; with no rows at all
		// nothing is added.
		if(qoeInfo != null) {
	         // previous qoe info
			qoeInfo.putLevel(NetworkType.fromCode(preNetwork), total, 
				count, recentQoeValue,recentTimeStamp);
			qoeInfos.add(qoeInfo);
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query QoE failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	if(TaggedLogger.isDebugEnabled()){
		log.debug("Leave queryQoEInfs.");
	}	
	return qoeInfos;	
}

/**
 * 
 * @param db
 * @param startTime
 * @param endTime
 * @param network
 * @param map
 */
public static void addCategoryBytesByNetwork(final SQLiteDatabase db, long startTime, long endTime, NetworkType network, Map<DataCategory, CategoryTrafficInfo> map) {
	
	// Adds NetLog bytes for one network between startTime and endTime, both inclusive, into the
	// caller's map, summing both directions per data_category and app_id and skipping rows with no
	// network bytes either way. The category column is treated as a mask: each row is credited to
	// ALL and to every DataCategory that matchesMask accepts, so one row can raise several
	// entries. Entries are created on first use, and addCategoryBytesFromHourly fills the same
	// map.
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Enter queryCategoryTotalBytesByNetwork network: " + network);
	}
	
	Cursor cursor = null;
	try {

		String newSql =  categoryNetworkBytesQuery + " AND network_status=? AND (" +
		"from_network_bytes!= 0 " +
		"OR to_network_bytes!= 0)";	

		// app_name is not grouped on; SQLite fills it from one row of each app_id group.
		cursor = db.rawQuery(newSql + " GROUP BY data_category,app_id",
			 new String[] {
			startTime+"", endTime+"",
			network.ordinal() + ""
		});
		while (cursor.moveToNext()) {
			long fromBytes = cursor.getLong(0);
			long toBytes = cursor.getLong(1);
			int category = cursor.getInt(2);
			String appName = cursor.getString(3);
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryCategoryTotalBytes network:" + network + " cat:" + category + " byte:" + (fromBytes + toBytes) + " app:" + appName);
			}			
			for(DataCategory dataCategory : DataCategory.values()) {
				if (DataCategory.DATA_CATEGORY_ALL == dataCategory || DataCategory.matchesMask(category, dataCategory)) {
					CategoryTrafficInfo info = map.get(dataCategory);
					if(info == null) {
						info = new CategoryTrafficInfo(dataCategory);
						map.put(dataCategory, info);
					}
					info.addTraffic(appName, network, fromBytes + toBytes);
				}
			}
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query total bytes failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Leave queryCategoryTotalBytesByNetwork.");
	}
}

/**
 * Appends one sample per (category, app_id, network) group, each stamped with
 * startTime. The caller's list is filled in place.
 */
public static void queryCategoryBytesFromNetLog(final SQLiteDatabase db, 
	final long startTime, final long endTime, List<AppSample> samples) {

	// Unlike addCategoryBytesByNetwork, this covers all networks in one query, groups by
	// network_status as well, and keeps the raw category and network codes in each AppSample
	// instead of expanding the mask. Every sample is stamped with startTime, not a row time, so
	// one call yields one time slot of samples.
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Enter queryCategoryBytesFromNetLog, startTime is " + new Date(startTime));
	}
	Cursor cursor = null;
	String appName = null;
	try {
		String newSql =  categoryNetworkBytesQuery + " AND (" +
		"from_network_bytes!= 0 " +
		"OR to_network_bytes!= 0)";
		cursor = db.rawQuery(newSql +
			" GROUP BY data_category,app_id,network_status",
			 new String[] { startTime+"", endTime+"" });
		
		while (cursor.moveToNext()) {
			long fromBytes = cursor.getLong(0);
			long toBytes = cursor.getLong(1);
			int category = cursor.getInt(2);
			appName = cursor.getString(3);
			int network = cursor.getInt(4);
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryCategoryTotalBytesFromNetLog network:" + network + " cat:" + 
					category + " byte:" + (fromBytes + toBytes) + " app:" + appName);
			}		
			samples.add( new AppSample(appName, startTime, fromBytes + toBytes, network, category) );
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query total bytes failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Leave queryCategoryBytesFromNetLog.");
	}
}

/**
 * Adds per-filter blocked counts to AppADInfo objects already in the map; it never creates
 * entries, and rows for apps missing from the map are only logged. An endTime of 0 or less drops
 * the time condition and counts over the whole table. Lookups use the app name even though rows
 * are grouped by app_id.
 */
private static void queryBlockedAdCounts(Map<String, AppADInfo> mapAppADInfos, SQLiteDatabase db, long startTime, long endTime) {
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("queryBlockedAppADs: " + startTime + ",endTime " + endTime);
	}
	if(mapAppADInfos == null || mapAppADInfos.size() == 0) {
		if (TaggedLogger.isInfoEnabled()) {
			log.info("Give up querying blocked ADs when no AD monitored");
		}
		return;
	}
	Cursor cursor = null;
	try {
		boolean hasEndTime = (endTime > 0 ? true : false);
		if(hasEndTime) {
			String timeRelatedSQL = blockedAdQuery + " AND start_time>=? AND start_time<=?";

			String finalSQL = timeRelatedSQL + " GROUP BY app_id,ad_filter";

			if(TaggedLogger.isFineTraceEnabled()) {
				log.fineTrace("final sql:" + finalSQL);
			}
			cursor = db.rawQuery(
				finalSQL, 
				new String[]{startTime+"",endTime+""});
		} else {
		
			String sql = blockedAdQuery + " GROUP BY app_id,ad_filter";

			if (TaggedLogger.isFineTraceEnabled()) {
				log.fineTrace("final sql:" + sql);
			}

			cursor = db.rawQuery(sql, null);
		}
	
		if(cursor != null) {	
			while (cursor.moveToNext()) {			
				int count = cursor.getInt(0);
				String appName = cursor.getString(1);
				String filterName = cursor.getString(2);
				String appId = cursor.getString(3);
				if(mapAppADInfos.containsKey(appName)) {
					AppADInfo adAppInfo = mapAppADInfos.get(appName);
					adAppInfo.addBlockedRule(filterName, count);
				} else {
					if (TaggedLogger.isErrorEnabled()) {
						log.error("Found blocked rule not marked for app:" + appName
								+ " rule:" + filterName + " id:" + appId
								+ " blocked:" + count);
					}
				}
			}
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query blocked ADs failer with error", e);
		}
	}finally {
		if (cursor != null) {
			cursor.close();
		}		
	}
}	
	

/**
 * Get time saved details in a certain range by package name
 * 
 * @param db Profile database
 * @param startTime start time of the range
 * @param endTime end time of the range
 * @param packageName package which is saved for time
 * @return always true
 */
public static boolean queryTimeSavedDetails(List<AppTimeSavedDetail> savedDetails,
	final SQLiteDatabase db, long startTime, long endTime, String packageName) {
	// Appends one AppTimeSavedDetail per hourly report lying wholly inside the range, limited to
	// one package when packageName is non-null; each detail keeps its report's own start and end
	// times. The return value never varies, so only the list's growth shows whether anything was
	// found.
	Cursor cursor = null;

	try {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(HourlyReportTable.getTableName());

		if (packageName == null) {
			cursor = qb.query(db, timeSavedColumns, 
				"start_time>=? AND end_time<=?", new String[] {
				startTime+"", endTime+""
			}, null, null, null);
		}
		else {
			cursor = qb.query(db, timeSavedColumns,
				"start_time>=? AND end_time<=? AND package=?",
				new String[] {
					startTime+"", endTime+"", packageName
				}, null, null, null);
		}

		while (cursor.moveToNext()) {
			String appName = cursor.getString(0);
			int timeUsedMin = cursor.getInt(1);
			int timeSavedMin = cursor.getInt(2);
			long startTimeOf = cursor.getLong(3);
			long endTimeOf = cursor.getLong(4);
			savedDetails.add(new AppTimeSavedDetail(appName, timeUsedMin,
					timeSavedMin, startTimeOf, endTimeOf));
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("hourly report " + appName + " used: " + timeUsedMin
						+ " saved: " + timeSavedMin + " from:" + startTimeOf
						+ " to:" + endTimeOf);
			}
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable(
					"query total time saved failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}

	return true;
}

/**
 * @param db hourly report database
 * @return the end time of the latest hourly report
 */
public static long latestHourlyReportTime(final SQLiteDatabase db) {
	// Same pattern as latestEventLogTime over the hourly report table: 0 means no report or a
	// failed query.
	long latestEventLogTimestamp = 0l;
	Cursor cursor = null;
	try {
        cursor = db.rawQuery(latestHourlyReportQuery, null);
        if (cursor.moveToNext()) {
        	latestEventLogTimestamp = cursor.getLong(0);
        	if (TaggedLogger.isDebugEnabled()) {
        		log.debug("get latest hourly report at " + latestEventLogTimestamp + "/" + new Date(latestEventLogTimestamp));
        	}
        } else {
        	if (TaggedLogger.isDebugEnabled()) {
        		log.debug("get latest hourly report empty");
        	}
        }
        
    } catch (Exception e) {
        // just dump the error and ignore
        if (TaggedLogger.isErrorEnabled()) {
        	log.errorWithThrowable("query total time saved failed with error", e);
        }
    } finally {
		if (cursor != null) {
			cursor.close();
		}
    }
    return latestEventLogTimestamp;
}


/**
 * Internal method to get unchanged status duration from NetLog for connected and idle.
 * @param db
 * @param sql
 * @param startTime
 * @param endTime
 * @return
 */
private static long unchangedStatusDuration(SQLiteDatabase db, String sql,
		long startTime, long endTime) {

	// Used when the event log has no event inside the window: the row NetLog returns with
	// start_time in the range decides the status for the whole window. ON gives endTime -
	// startTime, for example 3600000 for one hour; no row, any other status or a failure gives 0.
	Cursor cursor = null;
	long totalTime = 0l;

	int status = TriState.UNKNOWN.ordinal();

	try {
		cursor = db.rawQuery(
				sql, 
				new String[]{ startTime+"", endTime+""});
		if (cursor.moveToNext()) {
			status = cursor.getInt(0);
			long timeStamp = cursor.getLong(1);
			if (TaggedLogger.isInfoEnabled()) {
				log.info("get Unchanged Status From Netlog: " + status +
					" at: " + timeStamp);
			}
		}
	} catch (Exception e) {
		// just dump the error and ignore
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query total time saved failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}

	if (TriState.ON.ordinal() == status) {
		totalTime = endTime-startTime;
	}

	return totalTime;
}

/**
 * Get time saved of applications in a certain range.
 * 
 * @param savedDetails out param, for time saved details per applications
 * @param db Profile database
 * @param startTime start time of the range
 * @param endTime end time of the range
 * @return always true
 */
public static boolean queryDailyTimeSaved(
	List<AppTimeSavedDetail> savedDetails, final SQLiteDatabase db,
	long startTime, long endTime, String packageName) {
	// Sums used and saved minutes per package over reports wholly inside the range, or for one
	// package when given, and stamps every detail with the query range instead of report times.
	// When the cursor gives no row, a default detail from AppTimeSavedCalculator.createDetail is
	// appended, so each call adds at least one entry.
	Cursor cursor = null;
	boolean hasRecords = false;

	try {

		if (packageName == null) {
			// GROUP BY package yields one row per package; the single-package form relies on the
			// package filter instead.
			cursor = db.rawQuery(
				timeSavedTotalQuery + " GROUP BY package", new String[] {
					startTime+"", endTime+""
				});
		}
		else {
			cursor = db.rawQuery(
				timeSavedTotalQuery + " AND package=?", new String[] {
					startTime+"", endTime+"", packageName
				});
		}

		while (cursor.moveToNext()) {
			int timeUsedMin = cursor.getInt(0);
			int timeSavedMin = cursor.getInt(1);
			String appName = cursor.getString(2);
			
			savedDetails.add(new AppTimeSavedDetail(appName, timeUsedMin,
					timeSavedMin, startTime, endTime));
			hasRecords = true;
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("daily report " + appName + " used: " + timeUsedMin
						+ " saved: " + timeSavedMin + " from:" + startTime
						+ " to:" + endTime);
			}
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable(
					"query total time saved failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}

	if (!hasRecords) {
		if (TaggedLogger.isDebugEnabled()) {
			log.debug("no report is found in the day from:" + startTime + " to:" + endTime);
		}
		savedDetails.add(AppTimeSavedCalculator.createDetail(packageName, startTime, endTime));
	}

	return true;
}

/**
 * @param db hourly category bytes database
 * @return the timestamp of the latest hourly category bytes report
 */
public static long latestHourlyCategoryTime(final SQLiteDatabase db) {
	// Supplies the split point queryCategoryTotalBytes expects; a result of 0 (empty table or
	// failure) puts it at or before any non-negative start time, so all bytes then come from
	// NetLog.
	long latestEventLogTimestamp = 0l;
	Cursor cursor = null;
	try {
        cursor = db.rawQuery(latestHourlyCategoryQuery, null);
        if (cursor.moveToNext()) {
        	latestEventLogTimestamp = cursor.getLong(0);
        	if (TaggedLogger.isDebugEnabled()) {
        		log.debug("get latest hourly category bytes report at " + latestEventLogTimestamp + "/" + new Date(latestEventLogTimestamp));
        	}
        } else {
        	if (TaggedLogger.isDebugEnabled()) {
        		log.debug("get latest hourly category bytes report empty");
        	}
        }
        
    } catch (Exception e) {
        // just dump the error and ignore
        if (TaggedLogger.isErrorEnabled()) {
        	log.errorWithThrowable("query total time saved failed with error", e);
        }
    } finally {
		if (cursor != null) {
			cursor.close();
		}
    }
    return latestEventLogTimestamp;
}

/**
 * Adds the summed in and out bytes of TrafficLog rows with time_stamp in the inclusive range,
 * mobile rows (is_mobile=1) or the rest (0); queryCategoryTotalBytes uses the two results as
 * floors for the ALL totals. A failure yields 0.
 */
public static long queryTrafficBytes(final SQLiteDatabase db, long startTime, long endTime, boolean isMobile){
	Cursor cursor = null;
	long total = 0l;
	try{
		cursor = db.rawQuery(trafficTotalQuery + " AND is_mobile=?", new String[] {
			startTime+"", endTime+"",isMobile ? 1 + "" : 0 + ""
		});
	
		if(cursor.moveToNext()){
			long inTraffic = cursor.getLong(0);
			long outTraffic = cursor.getLong(1);
			if(TaggedLogger.isDebugEnabled()) {
				log.debug("queryTotalBytesFromTrafficLog inBytes: " + inTraffic + " outBytes: " + outTraffic);
			}
			
			total = inTraffic + outTraffic;
		}

	} catch (Exception e){
	    // just dump the error and ignore
		if(TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("queryTotalBytesFromTrafficLog error:", e);
		}
	}
	finally{
		if (cursor != null) {
			cursor.close();
		}		
	}

	return total;
}

/**
 * 
 * @param db NetLog database
 * @param startTime query start time
 * @param endTime query end time
 * @return HashMap<app name, count>
 */
public static HashMap<String, Integer> queryAdCountsByApp(final SQLiteDatabase db, long startTime, long endTime) {
	// Delegates to queryCountsBySql; the NetLog query string passed must follow that method's
	// two-parameter, count-then-name contract.
	return queryCountsBySql(db, startTime, endTime, 
			NetLogTable.getRadioUpCountQuery());
}

/**
 * 
 * @param db NetLog database
 * @param startTime query start time
 * @param endTime query end time
 * @return HashMap<app name, count>
 */
public static HashMap<String, Integer> queryRuleCountsByApp(final SQLiteDatabase db, long startTime, long endTime) {
	// Same contract as queryAdCountsByApp, with a different NetLog query string.
	return queryCountsBySql(db, startTime, endTime, NetLogTable.getProxySynthKaAppBytesQuery());
}

/**
 * Get suspicious activities grouped by application from suspiciousReq table
 * @param db
 * @return
 */
public static List<SuspiciousActInfo> querySuspiciousActivities(final SQLiteDatabase db) {
	// Reads all suspiciousReq rows sorted by app name, then newest first, and folds each run of
	// one app name into a SuspiciousActInfo whose filter list keeps that newest-first order; hosts
	// are read only for logging. The sort is what lets one run gather all of an app's rows, and
	// the final open group is added after the loop.
	List<SuspiciousActInfo> suspActInfos = new ArrayList<SuspiciousActInfo>();	
	String[] columns = new String[] {
			"app_name", "host",
			"filter"
	};
	 
	Cursor cursor = null;
	SuspiciousActInfo suspActInfo = null;
	try {
		cursor = db.query("suspiciousReq", 
				columns, null, null, null, null,
				"app_name ASC, time_stamp DESC");
		while (cursor.moveToNext()) {
			String appName = cursor.getString(0);
			String host = cursor.getString(1);
			String filterName = cursor.getString(2);
		
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("querySuspiciousActInfo app: " + appName
						+ " host: " + host + " filter: " + filterName);
			}			

			if (suspActInfo == null) {
				suspActInfo = new SuspiciousActInfo(appName);
				suspActInfo.getFilters().add(filterName);
			} else {
				if (suspActInfo.getAppName().equals(appName)) {
					suspActInfo.getFilters().add(filterName);
				} else {
					suspActInfos.add(suspActInfo);
					suspActInfo = new SuspiciousActInfo(appName);
					suspActInfo.getFilters().add(filterName);
				}
			}
		}
		if (suspActInfo != null) {
			suspActInfos.add(suspActInfo);
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("querySuspiciousActInfo error:", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	return suspActInfos;
}

/**
 * 
 * @param db NetLog database
 * @param startTime query start time
 * @param endTime query end time
 * @return HashMap<app name, count>
 */
public static HashMap<String, Integer> queryBlockedCountsByApp(final SQLiteDatabase db, long startTime, long endTime) {
	return queryCountsBySql(db, startTime, endTime, 
			NetLogTable.getPreemptiveClosureCountQuery()); 
}

/**
 * 
 * @param db NetLog database
 * @param startTime query start time
 * @param endTime query end time
 * @return HashMap<app name, count>
 */
public static HashMap<String, Integer> queryBlockedAppsCounts(final SQLiteDatabase db, long startTime, long endTime) {
	return queryCountsBySql(db, startTime, endTime, 
			NetLogTable.getProxySynthKaNetBytesQuery()); 
}

/**
 * Get a list of distinct blocked app names from dcBlocked table
 * @param db
 * @return
 */
public static List<String> queryBlockedApps(final SQLiteDatabase db) {
	// The distinct flag makes SQLite return each dcBlocked app name once, sorted ascending.
	List<String> blockedApps = new ArrayList<String>();	
	String[] columns = new String[] {
			"app_name"};
 
	Cursor cursor = null;
	try {
		cursor = db.query(true, 
				"dcBlocked", 
				columns, null, null, null, null,
				"app_name ASC", null);
		while (cursor.moveToNext()) {
			String appName = cursor.getString(0);
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryBlockedApps app: " + appName);
			}
			blockedApps.add(appName);
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("querySuspiciousActInfo error:", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	return blockedApps;
}

/**
 * Get application traffic profiles from profileChange table
 * 
 * @param db Profile database
 * @return profile info with its recorded changes per application
 */
public static List<AppProfileInfo> queryAppProfiles(final SQLiteDatabase db) {
	// Each profileChange row yields one AppProfileInfo, and its last_profiles blob is unpacked
	// into AppProfileChange entries until the offset reaches the blob's end.
	List<AppProfileInfo> profileList = new ArrayList<AppProfileInfo>();

	String[] columns = new String[] { 
			"app_id", "app_name", "last_profiles", 
			"current_version", "current_version_timestamp",
			"total_versions", "first_version_timestamp"
	};
	 
	Cursor cursor = null;
	try {
		cursor = db.query("profileChange", 
				columns, null, null, null, null,
				"app_name ASC");
		while (cursor.moveToNext()) {
			int appId = cursor.getInt(0);
			String appName = cursor.getString(1);
			byte[] binaryData = cursor.getBlob(2);
			String version = cursor.getString(3);
			long timestamp = cursor.getLong(4);
			int totalVersions = cursor.getInt(5);
			long firstTimeStamp = cursor.getLong(6);
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryProfileChange app_id: " + appId + "app_name:" + appName);
			}			

			AppProfileInfo appProfile = new AppProfileInfo(appId, appName, version, timestamp, totalVersions, firstTimeStamp);
			
			// Blob records are packed back to back: 2-byte port, 2-byte protocol, 4-byte category,
			// 8-byte change time, 2-byte host length, then that many UTF-8 host bytes. A 5-byte
			// host makes a 23-byte record, so the next one starts 23 bytes later. ByteUtils
			// decides the byte order, and the writer of the blob must use the same layout.
			int offset = 0;
			while(offset < binaryData.length) {
				short port = ByteUtils.readShort(binaryData, offset);
				offset += 2;
				short protocol = ByteUtils.readShort(binaryData, offset);
				offset += 2;
				int category = ByteUtils.readInt(binaryData, offset);
				offset += 4;
				long changeTimeStamp =  ByteUtils.readLong(binaryData, offset);
				offset += 8;
				short hostLen = ByteUtils.readShort(binaryData, offset);
				offset += 2;
				String host = new String(binaryData, offset, hostLen, "UTF-8");
				offset+= (hostLen);
				
				if (TaggedLogger.isDebugEnabled()) {
					log.debug("queryProfileChange datacategory: " + category + " port: " + port + 
					" host: " + host + " protocol: " + protocol + " timestamp: " + changeTimeStamp +
					" length:" + hostLen);
				}

				AppProfileChange change = new AppProfileChange(host, port, protocol, category, changeTimeStamp);
				appProfile.addChange(change);
			}
			profileList.add(appProfile);
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("queryProfileChange error:", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	return profileList;
}

/**
 * Get count of BlockRecord (appName, domain, blockedCount) from cookieBlocked table
 * @param db
 * @return
 */
public static List<BlockRecord> queryCookieBlockedCounts(final SQLiteDatabase db, long startTime, long endTime) {
	// Counts cookieBlocked rows per (app_name, domain) pair within the inclusive time range;
	// count(*) sits in the projection because db.query takes no separate aggregate argument.
	// Results are ordered by app name only, so domain order within an app is not defined.
	List<BlockRecord> blockedCounts = new ArrayList<BlockRecord>();	
	String[] columns = new String[] {
			"app_name", 
			"domain", 
			"count(*)"
	};
	String whereClause = "time_stamp>=? AND time_stamp<=?";
	String[] whereArgs = new String[] {startTime+"", endTime+""};
	Cursor cursor = null;
	try {
		cursor = db.query("cookieBlocked", 
				columns, whereClause, whereArgs, 
				"app_name,domain", null,
				"app_name");
		while (cursor.moveToNext()) {
			String appName = cursor.getString(0);
			String domain = cursor.getString(1);
			int count = cursor.getInt(2);
			
		
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryCookieBlockedCount app: " + appName
						+ " domain: " + domain + " count: " + count);
			}			

			BlockRecord blockRecord = new BlockRecord(appName, domain, count);
			blockedCounts.add(blockRecord);
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("queryCookieBlockedCount error:", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	return blockedCounts;
}

/**
 * Get AD rule hits and total bytes per application
 * @param db
 * @param flowStartTime
 * @param flowEndTime
 * @return
 */
public static List<AppADInfo> queryAppAdInfos(SQLiteDatabase db, long flowStartTime, long flowEndTime) {

	// Merges three reads: per-app app-side byte totals for the range, ad rule hits with their
	// bytes, and blocked counts per rule. The output holds one AppADInfo per totals row, in that
	// list's order; apps without hits get AppADInfo.create with only their totals, and apps with
	// hits but no totals row are left out.
	if(TaggedLogger.isDebugEnabled()) {
		log.debug("queryAppsADInfo:startTime " + flowStartTime + ",endTime " + flowEndTime);
	}

	// false selects the from_app_bytes and to_app_bytes sums, the same app-side columns the ad
	// query adds up.
	List<AppBytesTotal> tabListBytesInApps = queryApplicationTotals(db, flowStartTime, flowEndTime, false);	
	
	boolean hasEndTime = (flowEndTime > 0 ? true : false);
	Cursor cursor = null;
	
	Map<String, AppADInfo> mapADRuleHitInApps = new HashMap<String,AppADInfo>();
	
	try {
		if(hasEndTime) {
			String timeRelatedSQL = adBytesQuery + " AND start_time>=? AND start_time<=?";

			String finalSQL = timeRelatedSQL + " GROUP BY app_id,ad_filter";
			log.fineTrace("final sql:" + finalSQL);
			cursor = db.rawQuery(
				finalSQL, 
				new String[]{flowStartTime+"",flowEndTime+""});
		} else {

			String sql = adBytesQuery + " GROUP BY app_id,ad_filter";
			log.fineTrace("final sql:" + sql);
			cursor = db.rawQuery(sql, null);
		}
	
		if(cursor != null) {
			
			while (cursor.moveToNext()) {			
					long EvadeBytes = cursor.getLong(0);
					long LeakBytes = cursor.getLong(1);
					int count = cursor.getInt(2);
					String appName = cursor.getString(3);
					String filterName = cursor.getString(4);
					String appId = cursor.getString(5);
					// A rule's bytes are both directions of app-side traffic: 700 from the app
					// plus 300 to it give 1000 for that rule.
					long totalBytes = EvadeBytes + LeakBytes;
					// Hits are keyed by app name, so rows from different app_ids sharing one name
					// fold into one AppADInfo holding the first id seen.
					if(mapADRuleHitInApps.containsKey(appName)) {
						AppADInfo adAppInfo = mapADRuleHitInApps.get(appName);
						adAppInfo.addRule(filterName, count, totalBytes);
					} else {
						AppADInfo adAppInfo = new AppADInfo(appName, appId);
						adAppInfo.addRule(filterName, count, totalBytes);
						mapADRuleHitInApps.put(appName, adAppInfo);
					}
			}
		}
	} catch (Exception e) {
	    // just dump the error and ignore
	    if (TaggedLogger.isErrorEnabled()) {
	    	log.errorWithThrowable("query total bytes failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	// Runs after the hit map is complete, since it only updates apps that already have hits.
	queryBlockedAdCounts(mapADRuleHitInApps, db, flowStartTime, flowEndTime);
	
	List<AppADInfo> appsADInfo = new ArrayList<AppADInfo>();
	
	for(AppBytesTotal appBytesTotal : tabListBytesInApps) {
		if(mapADRuleHitInApps.containsKey(appBytesTotal.appName)) {
			AppADInfo adAppInfo = mapADRuleHitInApps.get(appBytesTotal.appName);
			adAppInfo.setAppTotalBytes(appBytesTotal.totalBytes);
			appsADInfo.add(adAppInfo);
		} else {
			appsADInfo.add(AppADInfo.create(appBytesTotal.appName,appBytesTotal.appId,appBytesTotal.totalBytes));
		}
	}
		
	return appsADInfo;	
}

/**
 * Get total bytes per application in a certain range
 * 
 * @param db NetLog database
 * @param startTime start time of the range
 * @param endTime end time of the range
 * @param fromNetworkBytes count network bytes when true, app bytes otherwise
 * @return package name with its total bytes
 */
public static List<AppBytesTotal> queryApplicationTotals(final SQLiteDatabase db, long startTime, long endTime, boolean fromNetworkBytes) {
	// Returns one AppBytesTotal per app_id with both directions summed, for example 900 in and 100
	// out give 1000; rows are filtered on start_time in the inclusive range.
	List<AppBytesTotal> profileList = new ArrayList<AppBytesTotal>();

	Cursor cursor = null;
	try {
		String query = fromNetworkBytes ? appTotalBytesQuery: appTotalAppBytesQuery;
		cursor = db.rawQuery(query +
				" GROUP BY app_id", new String[] {
			startTime+"", endTime+""
		});
		while (cursor.moveToNext()) {
			long fromBytes = cursor.getLong(0);
			long toBytes = cursor.getLong(1);
			String appName = cursor.getString(2);
			String appId = cursor.getString(3);
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryApplicationTotalBytes app: " + appName + " byte: " + (fromBytes + toBytes));
			}
			profileList.add(new AppBytesTotal(appName, appId, (fromBytes + toBytes)));
		}
	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query total bytes failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}

	return profileList;
}

/**
 * Counterpart of addCategoryBytesByNetwork over the hourly category table: the end bound is
 * exclusive, rows are grouped by data_category and app_name, and each sum is credited to ALL and
 * to every category the mask matches, in the same map.
 */
private static void addCategoryBytesFromHourly(final SQLiteDatabase db, long startTime, long endTime, NetworkType network, Map<DataCategory, CategoryTrafficInfo> map) {

	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Enter queryCategoryBytesFromHourlyTable network: " + network
				+ ", startTime: " + new Date(startTime)
				+ ", endTime: " + new Date(endTime));
	}
	Cursor cursor = null;
	try {
		String newSql = categoryHourlyBytesQuery + 
			" AND net_status=?";
		cursor = db.rawQuery(newSql +
			" GROUP BY data_category,app_name",
			new String[] {
				startTime+"", endTime+"",
				network.ordinal() + ""
			});
		while (cursor.moveToNext()) {
			long networkBytes = cursor.getLong(0);
			int category = cursor.getInt(1);
			String appName = cursor.getString(2);
			// The timestamp comes from one row of the group and feeds only the log line.
			long timestamp = cursor.getLong(4);			
			if (TaggedLogger.isDebugEnabled()) {
				log.debug("queryCategoryBytesFromHourlyTable network:" + network + " cat:" + category + " byte:" + networkBytes + " app:" + appName
						+ " time:" + new Date(timestamp));
			}	

			for(DataCategory dataCategory : DataCategory.values()) {
				if (DataCategory.DATA_CATEGORY_ALL == dataCategory || DataCategory.matchesMask(category, dataCategory)) {
					CategoryTrafficInfo info = map.get(dataCategory);
					if(info == null) {
						info = new CategoryTrafficInfo(dataCategory);
						map.put(dataCategory, info);
					}

					info.addTraffic(appName, network, networkBytes);
				}
			}
		}

	} catch (Exception e) {
		if (TaggedLogger.isErrorEnabled()) {
			log.errorWithThrowable("query total bytes failed with error", e);
		}
	} finally {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	if (TaggedLogger.isDebugEnabled()) {
		log.debug("Leave queryCategoryBytesFromHourlyTable.");
	}
}

}
