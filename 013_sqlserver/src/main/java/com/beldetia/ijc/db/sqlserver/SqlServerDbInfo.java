/*
 * Describes SQL Server's abilities to the shared DDL layer. It marks sequences and one form of
 * SELECT DISTINCT with ORDER BY as unsupported, reports schema support, and cleans up column
 * defaults read from metadata, where SQL Server wraps values in parentheses and text in quotes.
 */
package com.beldetia.ijc.db.sqlserver;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.AbstractDBInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.DBUtils;

import java.util.logging.Logger;

/**
 * Database info for Microsoft SQL Server.
 */
public final class SqlServerDbInfo extends AbstractDBInfo {

    private static final Logger LOG = Logger.getLogger(SqlServerDbInfo.class.getName());

    public SqlServerDbInfo(String dbIdentifierQuoteString) {
        super(DBType.SQLSERVER, dbIdentifierQuoteString);

        // Sequences are not supported
        unsupportedDatabaseOperations.add(DBDatabaseInfo.DatabaseOperation.SEQUENCES);
        unsupportedDatabaseOperations.add(DBDatabaseInfo.DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS);
    }

    @Override
    public String prepareDefaultFromDatabaseMetadata(
            String value, DBDatabaseInfo.ColumnSQLType colType) {

        if (value == null) {
            return null;
        }
        value = value.trim();

        if (colType == null) {
            // We do not know column type; assume not parametrised
            LOG.warning("Unrecognised column type - default value may be incorrect");
            return value;
        }

        // Matching goes by the prefix of the type's name, so a DATETIME or TIMESTAMP name would
        // take this path too; parentheses are stripped first, then quotes.
        if (colType.toString().startsWith("VARCHAR")
                || colType.toString().startsWith("CHAR")
                || colType.toString().startsWith("DATE")
                || colType.toString().startsWith("TIME")) {
            return DBUtils.stripQuotes(DBUtils.stripParenthesis(value));
        }

        // Numeric literals carry no quotes, so only the parentheses are removed.
        if (colType.toString().startsWith("INTEGER")
                || colType.toString().startsWith("NUMERIC")
                || colType.toString().startsWith("SMALLINT")
                || colType.toString().startsWith("TINYINT")
                || colType.toString().startsWith("BIGINT")
                || colType.toString().startsWith("DECIMAL")
                || colType.toString().startsWith("REAL")
                || colType.toString().startsWith("FLOAT")
                || colType.toString().startsWith("BIT")) {
            return DBUtils.stripParenthesis(value);
        }

        // Types that match neither list come back trimmed but otherwise as reported.
        return value;
    }

    @Override
    public boolean isSupportsSchemas() {
        // Schema support pairs with the schema-aware table reading in SqlServerDatabasePlatform.
        return true;
    }

}
