/*
 * Builds the profileAppHost table, keyed by app id and host together so that one row exists per
 * host an app contacted. Each row also stores a timestamp, data category, protocols, a ports text
 * and a byte count.
 */
package com.pelvitec.db;

public final class ProfileAppHostTable {
    private static int retentionDays = 7;

    public static final String createTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(getTableName()).append("(")
                .append("app_id INTEGER,")
                .append("timestamp INTEGER,")
                .append("host TEXT,")
                .append("data_category INTEGER,")
                .append("protocols INTEGER,")
                .append("ports TEXT,")
                .append("bytes INTEGER,")
                .append("PRIMARY KEY (app_id,host)")
                .append(")");
        return sb.toString();
    }

    public static final String getTableName() {
        return "profileAppHost";
    }
}
