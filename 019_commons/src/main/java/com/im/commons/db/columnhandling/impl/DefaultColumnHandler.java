/*
 * Fallback handler for columns no registered factory claims: a plain placeholder, and binding that
 * chooses setNull, setBytes or setObject from the value.
 */
package com.im.commons.db.columnhandling.impl;

import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds values as the database info prepares them; null as SQL NULL of the column's JDBC type.
 */
public class DefaultColumnHandler<T> implements ColumnHandler<T> {

    private final Class<T> type;
    private final int jdbcType;
    private final DBDatabaseInfo.ColumnSQLType columnType;
    private final DBDatabaseInfo dbInfo;

    public DefaultColumnHandler(Class<T> type, int jdbcType, DBDatabaseInfo.ColumnSQLType columnType, DBDatabaseInfo dbInfo) {
        this.type = type;
        this.jdbcType = jdbcType;
        this.columnType = columnType;
        this.dbInfo = dbInfo;
    }

    @Override
    public String createPlaceHolder() {
        return "?";
    }

    @Override
    public void bindValue(PreparedStatement stmt, int index, T value) throws SQLException {
        // setNull needs a JDBC type, and a null value has no class to derive one from, so the
        // column's jdbcType is used.
        if (value == null) {
            stmt.setNull(index, jdbcType);
        } else if (value instanceof byte[]) {
            stmt.setBytes(index, (byte[]) value);
        } else {
            // The class name passed is the handler's declared type, not the value's runtime class;
            // AbstractDBInfo, for example, turns a Boolean into 1 or 0 on a non-boolean column and
            // a plain java.util.Date into a Timestamp.
            stmt.setObject(index, dbInfo.createBindVariable(type.getName(), columnType, value));
        }
    }
}
