/*
 * Opens the statisticManager SQLite database at schema version 17 and builds its tables from the
 * table classes' CREATE statements. A new database runs onCreate. An older one runs onUpgrade,
 * which applies every step after its stored version, in order. getInstance hands out one shared
 * helper.
 */
package com.pelvitec.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.TaggedLogger;

public class StatisticDbHelper extends SQLiteOpenHelper {
	/**
	 * Creates the helper on the first call from AppContext.appContext and returns that same object
	 * afterwards.
	 */
	public static StatisticDbHelper	getInstance()
	{
		if (instance == null) {
			instance = new StatisticDbHelper(AppContext.appContext);
		}
		return instance;
	}

	private StatisticDbHelper(Context context) {
		// Raising 17 makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
		// table or column needs both a create statement and an upgrade step.
		super(context, "statisticManager", null, 17);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Statements run in order; the first SQLException skips the rest of the block and is
        // logged, not rethrown.
        try {
            db.execSQL(NetLogTable.createTableSql());
            // onUpgrade creates this same index for databases at version 9 or lower, so the two
            // definitions must stay identical.
            db.execSQL("CREATE INDEX " + NetLogTable.getTableName() + "_DataCategory_APPID_Index ON " + NetLogTable.getTableName()
                    + " (start_time DESC,data_category,from_network_bytes,to_network_bytes,app_id,data_category)");
            db.execSQL(EventLogTable.createTableSql());
            db.execSQL(TrafficLogTable.createTableSql());
            db.execSQL(HourlyReportTable.createTableSql());
            db.execSQL(CookieBlockedTable.createTableSql());
            db.execSQL(HourlyCategoryBytesTable.createTableSql());
            db.execSQL(QoeTable.createTableSql());
            db.execSQL(DcBlockedTable.createTableSql());
            db.execSQL(SuspiciousRequestTable.createTableSql());
            db.execSQL(ProfileAppHostTable.createTableSql());
            db.execSQL(ProfileChangeTable.createTableSql());
        }
        catch (SQLException e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("create database failed ", e);
            }
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Each step tests the stored version, so the steps add up. For example, a database at
            // version 12 creates dcBlocked, then suspiciousReq, skips the column add for versions
            // 14 to 15, and then creates the two profile tables.
            if (oldVersion <= 4) {
                db.execSQL("ALTER TABLE systemLog RENAME TO " + EventLogTable.getTableName());
                db.execSQL(HourlyReportTable.createTableSql());
            }
            if (oldVersion <= 5) {
                db.execSQL(CookieBlockedTable.createTableSql());
                db.execSQL("ALTER TABLE " + NetLogTable.getTableName() + " ADD COLUMN ad_filter TEXT");
            }
            // Only version 6 needs the drop and recreate, because versions 5 and below have just
            // created cookieBlocked in the block above.
            if (oldVersion == 6) {
                db.execSQL("DROP TABLE IF EXISTS cookieBlocked");
                db.execSQL(CookieBlockedTable.createTableSql());
            }
            if (oldVersion <= 7) {
                db.execSQL("ALTER TABLE " + NetLogTable.getTableName() + " ADD COLUMN data_category INTEGER");
            }
            if (oldVersion <= 8) {
                db.execSQL("ALTER TABLE " + NetLogTable.getTableName() + " ADD COLUMN network_status INTEGER");
                db.execSQL("ALTER TABLE " + TrafficLogTable.tableName() + " ADD COLUMN is_mobile INTEGER");
            }
            if (oldVersion <= 9) {
                db.execSQL("CREATE INDEX " + NetLogTable.getTableName() + "_DataCategory_APPID_Index ON " + NetLogTable.getTableName()
                        + " (start_time DESC,data_category,from_network_bytes,to_network_bytes,app_id,data_category)");
            }
            if (oldVersion <= 10) {
                db.execSQL(HourlyCategoryBytesTable.createTableSql());
            }
            if (oldVersion <= 11) {
                db.execSQL(QoeTable.createTableSql());
            }
            if (oldVersion <= 12) {
                db.execSQL(DcBlockedTable.createTableSql());
            }
            if (oldVersion <= 13) {
                db.execSQL(SuspiciousRequestTable.createTableSql());
            }
            // Only versions 14 and 15 have suspiciousReq without the column; the block above
            // already creates it with filter.
            if (oldVersion >= 14 && oldVersion <= 15) {
                db.execSQL("ALTER TABLE suspiciousReq ADD COLUMN filter TEXT");
            }
            if (oldVersion <= 16) {
                db.execSQL(ProfileAppHostTable.createTableSql());
                db.execSQL(ProfileChangeTable.createTableSql());
            }
        }
        catch (SQLException e) {
            if (TaggedLogger.isErrorEnabled()) {
                log.errorWithThrowable("upgrade database failed ", e);
            }
        }
	}

	/**
	 * Holds the helper handed out by getInstance; it is null until the first call.
	 */
	private static StatisticDbHelper				instance	= null;
	private static final TaggedLogger	log		= TaggedLogger.getInstance(StatisticDbHelper.class);

}
