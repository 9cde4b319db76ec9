/*
 * Lets one field value span several columns: dissasembleValue splits it into per-column values
 * whose classes, names, JDBC types and SQL types come from parallel arrays in column order,
 * bindVariable writes them at placeholder indexes the caller chooses, and createRowMapper rebuilds
 * the value from those columns.
 */
package com.im.commons.db.columnhandling;

import com.im.commons.db.ddl.DBDatabaseInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one field value to the columns that store it, and back.
 */
public interface DBValueHandler<T> {

    /** The values of the columns, in column order, that store the value. */
    Object[] dissasembleValue(Object value);

    /** Java classes of the column values {@link #dissasembleValue} gives. */
    Class<?>[] getDisassembledValuesClasses();

    String[] getColumnNames();

    int[] getColumnJdbcTypes();

    DBDatabaseInfo.ColumnSQLType[] getColumnTypes();

    /** Binds the column values of the value to the placeholders at these indexes, one per column. */
    void bindVariable(PreparedStatement ps, Object value, int[] indexes) throws SQLException;

    /** Reads the value from the current row of a result set holding the columns. */
    RowMapper<T> createRowMapper();
}
