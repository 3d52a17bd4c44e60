/*
 * Builds the profileChange table, with one row per app id holding the app name, a blob of last
 * profiles, the current version with its timestamps, and a version count.
 */
package com.pelvitec.db;

public final class ProfileChangeTable {
    public static final String createTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE profileChange(")
                .append("app_id INTEGER PRIMARY KEY,")
                .append("app_name TEXT,")
                .append("last_profiles BLOB,")
                .append("current_version TEXT,")
                .append("current_version_timestamp INTEGER,")
                .append("total_versions INTEGER,")
                .append("first_version_timestamp INTEGER")
                .append(")");
        return sb.toString();
    }
}
