/*
 * Wraps the column's name, JDBC type and SQL type, plus the manager's value class and database
 * info, in a Context, offers it to every registered ColumnHandlerFactory in lookup order, and
 * returns the first non-null handler. If no factory answers, String columns get
 * DefaultStringColumnHandler and every other class gets DefaultColumnHandler. One manager serves
 * any number of columns holding the same Java class.
 */
package com.im.commons.db.columnhandling;

import com.im.commons.db.columnhandling.impl.DefaultColumnHandler;
import com.im.commons.db.columnhandling.impl.DefaultStringColumnHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import org.openide.util.Lookup;

/**
 * Picks the column handler for columns holding values of one Java class: a registered
 * {@link ColumnHandlerFactory}'s, else the default one.
 */
public final class ColumnHandlerManager<T> {

    private final Class<T> type;
    private final DBDatabaseInfo dbInfo;

    public ColumnHandlerManager(Class<T> type, DBDatabaseInfo dbInfo) {
        this.type = type;
        this.dbInfo = dbInfo;
    }

    /**
     * The unchecked cast is only taken when type equals String.class, so T is String on that
     * branch.
     */
    @SuppressWarnings("unchecked")
    public ColumnHandler<T> createColumnHandler(final String columnName, final int jdbcType, final DBDatabaseInfo.ColumnSQLType columnType) {
        ColumnHandlerFactory.Context<T> ctx = new ColumnHandlerFactory.Context<T>() {
            @Override
            public Class<T> getType() {
                return type;
            }

            @Override
            public int getJdbcType() {
                return jdbcType;
            }

            @Override
            public String getColumnName() {
                return columnName;
            }

            @Override
            public DBDatabaseInfo.ColumnSQLType getColumnType() {
                return columnType;
            }

            @Override
            public DBDatabaseInfo getDBInfo() {
                return dbInfo;
            }
        };
        // Lookup order decides which factory wins when several accept the same column; an
        // exception from a factory is not caught and ends the search.
        for (ColumnHandlerFactory f : Lookup.getDefault().lookupAll(ColumnHandlerFactory.class)) {
            ColumnHandler<T> h = f.getColumnHandler(ctx);
            if (h != null) {
                return h;
            }
        }
        if (type == String.class) {
            return (ColumnHandler<T>) new DefaultStringColumnHandler(jdbcType, columnType);
        }
        // Receives the database info so that non-null values are converted by createBindVariable
        // before binding.
        return new DefaultColumnHandler<>(type, jdbcType, columnType, dbInfo);
    }
}
