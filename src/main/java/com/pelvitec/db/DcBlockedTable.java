/*
 * Builds the CREATE TABLE statement for dcBlocked, where each row holds a timestamp, the app id
 * and name, the host and an integer data category.
 */
package com.pelvitec.db;

public final class DcBlockedTable {
    public static final String createTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE dcBlocked").append("(")
            .append("id INTEGER PRIMARY KEY,")
            .append("time_stamp INTEGER,")
            .append("app_id INTEGER,")
            .append("app_name TEXT,")
            .append("host TEXT,")
            .append("data_category INTEGER")
            .append(")");
        return sb.toString();
    }
}
