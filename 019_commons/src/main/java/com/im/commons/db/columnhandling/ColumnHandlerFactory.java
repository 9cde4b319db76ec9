/*
 * Extension point: each registered factory sees a Context describing the column and returns a
 * handler or null, and ColumnHandlerManager asks them in lookup order before using its own
 * defaults.
 */
package com.im.commons.db.columnhandling;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Supplies column handlers for special columns. Factories are registered in the default lookup;
 * the first that returns a handler wins.
 */
public interface ColumnHandlerFactory {

    /** The column a handler is asked for. */
    interface Context<T> {

        /** Java class of the column's values. */
        Class<T> getType();

        /**
         * A java.sql.Types constant, the same value the default handlers pass to setNull.
         */
        int getJdbcType();

        String getColumnName();

        DBDatabaseInfo.ColumnSQLType getColumnType();

        DBDatabaseInfo getDBInfo();
    }

    /** A handler for the column, or null to leave it to others. */
    <T> ColumnHandler<T> getColumnHandler(Context<T> context);
}
