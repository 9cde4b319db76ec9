/*
 * Turns identifier quoting and Java values into SQL text for the database described by the held
 * database info.
 */
package com.im.commons.db.dml;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Writes values as SQL literals of one database.
 */
public final class TermEncoder {

    private final DBDatabaseInfo dbInfo;

    public TermEncoder(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    /** The identifier quote string; empty when the database has none. */
    public String getQuote() {
        String q = dbInfo.getDBIdentifierQuoteString();
        // A blank quote string counts as none, and identifiers are then written bare.
        return q == null || q.trim().isEmpty() ? "" : q;
    }

    /**
     * Numbers as they are, booleans as TRUE/FALSE where the database has booleans and 1/0
     * elsewhere, dates as timestamp literals, anything else as a quoted string with its quotes
     * doubled. Null is {@code NULL}.
     */
    public String encode(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            // Numbers use Java's toString; for example, 2.5 gives 2.5.
            return value.toString();
        }
        if (value instanceof Boolean) {
            boolean b = (Boolean) value;
            if (dbInfo.supportsOperation(DBDatabaseInfo.DatabaseOperation.BOOLEAN_COLUMN_TYPE)) {
                return b ? "TRUE" : "FALSE";
            }
            // Databases without boolean columns get 1 or 0 instead.
            return b ? "1" : "0";
        }
        if (value instanceof Date) {
            // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff in the JVM's default
            // time zone; the branches below only wrap it.
            String ts = new Timestamp(((Date) value).getTime()).toString();
            if (dbInfo.getDBType() == DBType.ORACLE) {
                return "TO_TIMESTAMP('" + ts + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
            }
            // Derby and SQL Server take a plain string literal; other databases get the standard
            // TIMESTAMP prefix.
            if (dbInfo.getDBType() == DBType.DERBY || dbInfo.getDBType() == DBType.SQLSERVER) {
                return "'" + ts + "'";
            }
            return "TIMESTAMP '" + ts + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
