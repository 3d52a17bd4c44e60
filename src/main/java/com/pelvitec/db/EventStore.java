/*
 * Stores network monitoring data in SQLite tables: suspicious and blocked requests, QoE samples,
 * event, net and traffic logs, hourly reports, and per-app host and profile-change summaries.
 * Every public method takes the caller's open database and catches and logs its own exceptions, so
 * callers never see a failure. Batch inserts run inside one transaction, so an exception rolls the
 * whole batch back. upsertTrafficProfile first runs upsertProfileChange, which keeps a binary
 * history of each app's recent profiles and version changes, then merges the event into the row
 * for that app and host.
 */
package com.pelvitec.db;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.asimov.ocengine.common.ByteUtils;
import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;

import java.util.List;

/**
 * Holds no per-instance state; the single instance exists only for getInstance, and all work is
 * done by static methods on the database passed in.
 */
public class EventStore {

	private static final TaggedLogger log = TaggedLogger.getInstance(EventStore.class);
    /**
     * Created eagerly in the static block, so getInstance never returns null and needs no locking.
     */
    private static EventStore instance;
    private EventStore() {
    }
    static {
        instance = new EventStore();
    }
    
    public static EventStore getInstance() {
        return instance;
    }
    
    /**
     * Each delete uses the expiry clause its table class supplies. They share one try and no
     * transaction, so an exception stops the remaining deletes while rows already removed stay
     * deleted.
     */
    public static void deleteOldRecords(SQLiteDatabase db) {
        try {
            db.delete(NetLogTable.getTableName(), NetLogTable.getExpiredWhereClause(), null);
            
            db.delete(EventLogTable.getTableName(), EventLogTable.getExpiredWhereClause(), null);

            db.delete(TrafficLogTable.tableName(), TrafficLogTable.expiredWhereClause(), null);

            db.delete(HourlyReportTable.getTableName(), HourlyReportTable.getExpiredWhereClause(), null);
            
            db.delete(HourlyCategoryBytesTable.getTableName(), HourlyCategoryBytesTable.getExpiredWhereClause(), null);

            db.delete(QoeTable.tableName(), QoeTable.expiredWhereClause(), null);

            db.delete(ProfileAppHostTable.getTableName(), QoeTable.expiredWhereClause(), null);
            
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("delete old records failed with error", e);
            }
        }
    }

    /**
     * Adds one suspicious-request row, then trims that app's rows so only the three with the
     * highest id remain.
     */
    public static void insertSuspiciousRequest(SQLiteDatabase db, SuspiciousReqLog Sreq) {

        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("addSuspiciousReq, time:" + Sreq.timestamp + " appid:" + Sreq.appId + " appname:" + Sreq.appName
					+ " host:" + Sreq.host + " dataCategory:" +  Sreq.dataCategory + " filter:" + Sreq.filter);
        }
        try {
            // Column names here must match the suspiciousReq schema; insert reports a rejected row
            // by returning -1 rather than throwing, and the trim still runs.
            ContentValues values = new ContentValues();
            values.put("time_stamp", Sreq.timestamp);
            values.put("app_id", Sreq.appId);
            values.put("app_name", Sreq.appName);
            values.put("host", Sreq.host);
            values.put("data_category", Sreq.dataCategory);
            values.put("filter", Sreq.filter);
            // Insert row.
            db.insert("suspiciousReq", null, values);
            // keep only the three newest requests of this app
            db.execSQL("DELETE FROM suspiciousReq"
            		+ " WHERE app_id = " + Sreq.appId
            		+ " and id" + 
            		" not in (SELECT id from suspiciousReq" +
	        		" WHERE app_id = " + Sreq.appId +
	        		" order by id DESC LIMIT 3)");
	        
            } catch (Exception e) {
        	// An exception from either the insert or the trim is only logged, so a caller cannot
        	// tell whether the row was kept.
        	if (TaggedLogger.isErrorEnabled()) {
        		log.errorWithThrowable("store event log failed with error", e);
        	}
        }

    }
    
    /**
     * QoeTable decides which record fields become columns; this method only inserts the result.
     */
    public static void insertQoeRecord(SQLiteDatabase db, NetworkQualityRecord record) {
        log.debug("addQoeRecord");
        try {
        	db.insert(QoeTable.tableName(), null, QoeTable.toContentValues(record));
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("add qoe record failed with error", e);
            }
        }
    }
    
    /**
     * Merges one event into the row for its app and host: networkType is the app_id, hostName the
     * host, port the data category, flagA the protocols, flagB the port and duration the byte
     * count.
     */
    public static void upsertTrafficProfile(SQLiteDatabase db, EventRecord Erecord) {
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("updateAppTrafficProfile,  appid:" + Erecord.networkType + " host:" + Erecord.hostName + " data_category:" + Erecord.port
            		+ " protocol:" + Erecord.flagA + " port:" + Erecord.flagB + " bytes:" + Erecord.duration);
        }
        // Runs before the host-row merge and catches its own errors, so a failure there does not
        // stop the merge below.
        upsertProfileChange(db, Erecord);
        
        String[] columns = { "rowid", "data_category", "protocols", "ports", "bytes" };
        // Both values are concatenated with an empty string so numbers can be bound as text to the
        // two placeholders.
        String[] selectionArgs = { Erecord.networkType + "", Erecord.hostName + "" };
        String selection = "app_id=? AND host=?";
        // Kept as a decimal string because ports are stored as a comma-separated text list.
        String port = String.valueOf(Erecord.flagB);

        try {
            Cursor queryCursor = db.query(ProfileAppHostTable.getTableName(), columns, selection, selectionArgs,
                    null, null, null);
            // Only the first matching row is read; the update below uses the same selection, so it
            // writes to every row matching this app and host.
            if (queryCursor.moveToNext()) {
                long rowId = queryCursor.getInt(0);
                int dataCategory = queryCursor.getInt(1);
                int protocol = queryCursor.getInt(2);
                String str_ports = queryCursor.getString(3);
                int bytes = queryCursor.getInt(4);
                queryCursor.close();
                if(TaggedLogger.isDebugEnabled()){
                	log.debug("querySuspiciousActInfo datacategory: " + dataCategory
                			+ " bytes: " + bytes + " protocols: " + protocol + " str_ports: "
                			+ str_ports + " rowid: " + rowId);
                }

                // ports are stored comma separated; match whole entries only
                int contains = ("," + str_ports + ",").indexOf("," + port + ",");

                ContentValues values = new ContentValues();
                values.put("timestamp", Erecord.timestamp);
                // Categories accumulate as a bit set: a stored 5 (0b101) ORed with an event value
                // of 2 (0b010) gives 7 (0b111).
                values.put("data_category", dataCategory | Erecord.port);
                // Protocols accumulate with the same OR merge, so a bit once set stays set.
                values.put("protocols", protocol | Erecord.flagA);
                // Appends only when the port is not already a whole entry: stored "80,443" and
                // port 44 search ",80,443," for ",44,", get -1, and store "80,443,44"; port 443
                // matches and leaves the list as it is.
                if(contains<0){
                	values.put("ports", str_ports + "," + port);
                }
                // Bytes are a running total; each event's duration value is added to the stored
                // sum.
                values.put("bytes", bytes + Erecord.duration);
                db.update(ProfileAppHostTable.getTableName(), values, selection, selectionArgs);
                
            } else {
                // First event for this app and host: the row starts with the event's own values
                // and a one-entry port list.
                queryCursor.close();
                ContentValues values = new ContentValues();
                values.put("app_id", Erecord.networkType);
                values.put("timestamp", Erecord.timestamp);
                values.put("host", Erecord.hostName);
                values.put("data_category", Erecord.port);
                values.put("protocols", Erecord.flagA);
                values.put("ports", port);
                values.put("bytes", Erecord.duration);
                db.insert(ProfileAppHostTable.getTableName(), null, values);
            }

        } catch (Exception e) {
        	if (TaggedLogger.isErrorEnabled()) {
        		log.errorWithThrowable("store event log failed with error", e);
        	}
        }

    }
    
    /**
     * Maps networkType to app_id, packageName to app_name, appName to host, category to domain and
     * detail to match in the cookieBlocked table.
     */
    public static void insertCookieBlocked(SQLiteDatabase db, AppRecord reco) {

        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("addCookieBlocked, time:" + reco.timestamp + " appid:" + reco.networkType + " appname:" + reco.packageName
					+ " domain:" + reco.category + " match:" + reco.detail);
        }
        try {
            ContentValues values = new ContentValues();
            values.put("time_stamp", reco.timestamp);
            values.put("app_id", reco.networkType);
            values.put("app_name", reco.packageName);
            values.put("host", reco.appName);
            values.put("domain", reco.category);
            values.put("match", reco.detail);
            // Insert row.
            db.insert("cookieBlocked", null, values);
                        
	        } catch (Exception e) {
        	if (TaggedLogger.isErrorEnabled()) {
        		log.errorWithThrowable("store event log failed with error", e);
        	}
        }

    }
    
    /**
     * Maps networkType to app_id, host to app_name, address to host and port to data_category in
     * the dcBlocked table.
     */
    public static void insertDataCategoryBlocked(SQLiteDatabase db, HostRecord reco) {

        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("addCookieBlocked, time:" + reco.timestamp + " appid:" + reco.networkType + " appname:" + reco.host
					+ " host:" + reco.address + " dataCategory:" +  reco.port);
        }
        try {
            ContentValues values = new ContentValues();
            values.put("time_stamp", reco.timestamp);
            values.put("app_id", reco.networkType);
            values.put("app_name", reco.host);
            values.put("host", reco.address);
            values.put("data_category", reco.port);
            // Insert row.
            db.insert("dcBlocked", null, values);
                        
	        } catch (Exception e) {
        	if (TaggedLogger.isErrorEnabled()) {
        		log.errorWithThrowable("store event log failed with error", e);
        	}
        }

    }

    /**
     * Single insert with no transaction; an exception is logged and the event is dropped.
     */
    public static void insertEventRecord(SQLiteDatabase db, PowerEvent event) {
        try {
            db.insert(EventLogTable.getTableName(), null, EventLogTable.toContentValues(event));
        } catch(Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("store event log failed with error", e);
            }
        }
    }
    
    /**
     * All reports go in one transaction: an exception, including a null list, rolls back every
     * row, while an empty list commits nothing.
     */
    public static void insertTimeSavedReports(SQLiteDatabase db, List <AppTimeSavedDetail>reports) {
        try {
            db.beginTransaction();
            for (AppTimeSavedDetail report : reports) {
                db.insert(HourlyReportTable.getTableName(), null, HourlyReportTable.toContentValues(report));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("store hourly reports failed with error", e);
            }
        } finally {
            // Commits only if setTransactionSuccessful was reached; otherwise endTransaction rolls
            // back the inserts made so far.
            db.endTransaction();
        }
    }
    
    /**
     * Net, traffic and event logs commit together or not at all; a null list throws when its loop
     * starts and rolls back rows from the earlier lists.
     */
    public static void insertLogBatch(SQLiteDatabase db, List <ProfileRecord>netLogs,
            List<TrafficLog> trafficLogs, List<PowerEvent> eventLogs) {
        try {
            db.beginTransaction();
            
            for (ProfileRecord netLog : netLogs) {
                db.insert(NetLogTable.getTableName(), null, NetLogTable.toContentValues(netLog));
            }
            
            for (TrafficLog trafficLog : trafficLogs) {
                db.insert(TrafficLogTable.tableName(), null, TrafficLogTable.toContentValues(trafficLog));
            }
            
            for (PowerEvent eventLog : eventLogs) {
                db.insert(EventLogTable.getTableName(), null, EventLogTable.toContentValues(eventLog));
            }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("store logs failed with error", e);
            }
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Empties five tables outright; the suspicious, blocked, QoE, host-profile and profileChange
     * tables keep their rows. A failing delete stops the ones after it.
     */
    public static void clearAllRecords(SQLiteDatabase db) {
        try {
        	db.delete(NetLogTable.getTableName(), null, null);            
            db.delete(EventLogTable.getTableName(), null, null);
            db.delete(TrafficLogTable.tableName(), null, null);
            db.delete(HourlyReportTable.getTableName(), null, null);
            db.delete(HourlyCategoryBytesTable.getTableName(), null, null);
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("clean old records failed with error", e);
            }
        }
    }
    
    /**
     * Keeps one profileChange row per app: a blob of its most recent traffic profiles, newest
     * first, plus its current version name, when that version was first seen, and how many
     * versions have been counted.
     */
    private static void upsertProfileChange(SQLiteDatabase db, EventRecord Erecord) {
        if (TaggedLogger.isFineTraceEnabled()) {
            log.fineTrace("updateAppProfileChange,  appid:" + Erecord.networkType + " app_name:" + Erecord.packageName  
            		+ " host:" + Erecord.hostName + " data_category:" + Erecord.port
            		+ " protocol:" + Erecord.flagA + " port:" + Erecord.flagB);
        }
        String CurrentVersion;
        Long CurrentVersionTimestamp;
        int TotalVersions;
        Long FirstVersionTimestamp;

        String[] columns = { "last_profiles", "current_version",
        		"current_version_timestamp",
                "total_versions", "first_version_timestamp"};
        String[] selectionArgs = { Erecord.networkType + "" };
        String selection = "app_id=?";

        try {
        	PackageInfo Pinfo;
        	// getPackageInfo throws when the package is not installed; that is caught below, so
        	// nothing is written for such an app.
        	Pinfo = AppContext.appContext.getPackageManager().getPackageInfo(Erecord.packageName, 0);        	
        	if (TaggedLogger.isFineTraceEnabled()) {
                log.fineTrace("updateAppProfileChange,  versionCode:" + Pinfo.versionCode 
                		+ " versionName:" + Pinfo.versionName);
            }
            Cursor queryPCCursor = db.query("profileChange", columns, selection, selectionArgs,
                    null, null, null);
            if (queryPCCursor.moveToNext()) {
            	// Each record in the blob is port (2 bytes), protocol (2), data category (4),
            	// timestamp (8), host length (2), then the host bytes, so a record is 18 bytes
            	// plus its host.
            	byte[] ALastprofiles = queryPCCursor.getBlob(0);
                CurrentVersion = queryPCCursor.getString(1);
                CurrentVersionTimestamp = queryPCCursor.getLong(2);
                TotalVersions = queryPCCursor.getInt(3);
                FirstVersionTimestamp = queryPCCursor.getLong(4);
                queryPCCursor.close();
                int ptr = 0;   				
                short port = ByteUtils.readShort(ALastprofiles, ptr);
				ptr += 2;
				short protocol = ByteUtils.readShort(ALastprofiles, ptr);
				ptr += 2;
				// The step of 12 passes the 4-byte category and the 8-byte timestamp, which is not
				// read, landing on the host length at offset 16.
				int dataCategory = ByteUtils.readInt(ALastprofiles, ptr);
				ptr += 12;
				short length = ByteUtils.readShort(ALastprofiles, ptr);
				ptr += 2;
				String host;
				// After the host, ptr points at the start of the second record, or at the end of
				// the blob if only one record is stored.
				host = new String(ALastprofiles, ptr, length, "UTF-8");
				ptr += length;
				if(TaggedLogger.isDebugEnabled()){
	            	log.debug("updateAppProfileChange datacategory: " + dataCategory
	            			+ " port: " + port + " protocol: " + protocol + " host: " + host
	            			+ " length:" + length  + " cversion: " + CurrentVersion
	            			+ " cversiontime: " + CurrentVersionTimestamp + " total_versions:" 
	            			+ TotalVersions + " fversiontime:"  + FirstVersionTimestamp);
	            }
	                
                boolean update=false;
                ContentValues values = new ContentValues();
                // A new record is added only when host, port, protocol or category differs from
                // the newest one; a changed timestamp alone does not add a record.
                if(!host.equals(Erecord.hostName) || (port!=Erecord.flagB) 
                		|| (protocol!=Erecord.flagA) || (dataCategory!=Erecord.port)){
					// skip over the older profiles that are kept
					for (int Idx = 0; ++Idx < 3 && ptr < ALastprofiles.length;ptr += length) {

						// Each pass reads the next record's host length at offset 16 within it and
						// moves ptr past it; the loop runs at most twice, so at most three old
						// records are kept.
						length = ByteUtils.readShort(ALastprofiles, ptr + 16);
						ptr += 18;
					}
					if(TaggedLogger.isDebugEnabled()){
						log.debug("updateAppProfileChange pos: " + ptr);
					}
					// Old hosts of 5, 7 and 4 bytes give records of 23, 25 and 22 bytes, so 70
					// bytes are kept and any fourth record is dropped.
					int keptLength = ptr;
					byte[] buf = Erecord.hostName.getBytes("UTF-8");
					// The new record's 18-byte header and host come first, followed by the kept
					// old bytes, so the newest profile is always at offset 0.
					byte[] Lastprofiles = new byte[18 + ptr + buf.length];
					ptr = 0;
					// write port
					ByteUtils.writeShort(Erecord.flagB, Lastprofiles, ptr);
					ptr += 2;
					// write protocol
					ByteUtils.writeShort(Erecord.flagA, Lastprofiles, ptr);
					ptr += 2;
					// write dataCategory
					ByteUtils.writeInt(Erecord.port, Lastprofiles);
					ptr += 4;
					// write timestamp to lastprofiles
					ByteUtils.writeLong(Erecord.timestamp, Lastprofiles);
					ptr += 8;
					// write the length of host (using short) to lastprofiles
					ByteUtils.writeShort((short) buf.length, Lastprofiles, ptr);
					ptr += 2;
					// write the host name to last profiles
					System.arraycopy(buf, 0, Lastprofiles, ptr, buf.length);
					ptr += buf.length;
					// write the old profile to last profiles
					System.arraycopy(ALastprofiles, 0, Lastprofiles, ptr, keptLength);
					// Together with the kept records, the history holds the newest profile and up
					// to three earlier ones.
					values.put("last_profiles", Lastprofiles);
					update = true;
                }
                // TextUtils.equals treats two nulls as equal. A stored "1.2" with "1.3" installed
                // sets the version to "1.3", stamps the event time and raises total_versions, for
                // example from 4 to 5.
                if(!TextUtils.equals(CurrentVersion, Pinfo.versionName)){
					values.put("current_version", Pinfo.versionName);     
					values.put("current_version_timestamp", Erecord.timestamp); 
					values.put("total_versions", TotalVersions + 1 );
					update = true;
                }
                // Skips the write when neither the profile nor the version changed.
                if(update){
                	String[] selection_Args = { Erecord.networkType + "" };
                	String selection_ = "app_id=?";
                	db.update("profileChange", values, selection_, selection_Args);
                }

            } else {
            	// First sighting of this app: the blob holds a single record, and the version
            	// count starts at 1 with the first and current version times equal.
            	queryPCCursor.close();
            	byte[] buf = Erecord.hostName.getBytes("UTF-8");
            	// A host of "a.com" (5 UTF-8 bytes) gives a 23-byte blob.
            	byte[] Lastprofiles = new byte[18 + buf.length];
                int ptr = 0;
                // write port
                ByteUtils.writeShort(Erecord.flagB, Lastprofiles, ptr);
                ptr += 2;
                // write protocol
                ByteUtils.writeShort(Erecord.flagA, Lastprofiles, ptr);
                ptr += 2;
                // write dataCategory
                ByteUtils.writeInt(Erecord.port, Lastprofiles);
                ptr += 4;
                // write timestamp to lastprofiles
                ByteUtils.writeLong(Erecord.timestamp, Lastprofiles);
                ptr += 8;
                // write the length of host (using short) to lastprofiles
                ByteUtils.writeShort((short) buf.length, Lastprofiles, ptr);
                ptr += 2;
                // write the host name to last profiles
                System.arraycopy(buf, 0, Lastprofiles, ptr, buf.length);

                ContentValues values = new ContentValues();
                values.put("app_id", Erecord.networkType);
                values.put("app_name", Erecord.packageName);
                values.put("last_profiles", Lastprofiles);
                values.put("current_version", Pinfo.versionName);
                values.put("current_version_timestamp", Erecord.timestamp);
                values.put("total_versions", 1);
                values.put("first_version_timestamp", Erecord.timestamp);
                db.insert("profileChange", null, values);
            }
        } catch (Exception e) {
        	if (TaggedLogger.isErrorEnabled()) {
        		log.errorWithThrowable("store event log failed with error", e);
        	}
        }
    }
    
    /**
     * Inserts the per-category hourly byte samples in one transaction, with the same
     * all-or-nothing rollback as the other batch inserts.
     */
    public static void insertHourlyReports(SQLiteDatabase db, List <AppSample>reports) {
        try {
            db.beginTransaction();
            for (AppSample report : reports) {
                db.insert(HourlyCategoryBytesTable.getTableName(), null,
                        HourlyCategoryBytesTable.toContentValues(report));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("store hourly reports failed with error", e);
            }
        } finally {
            db.endTransaction();
        }
    }
}
