package com.im.commons.db.columnhandling;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes values of one column into statements.
 */
public interface ColumnHandler<T> {

    /** The placeholder of the column's value in SQL, usually {@code ?}. */
    String createPlaceHolder();

    /** Binds the value, null included, to the placeholder at this index. */
    void bindValue(PreparedStatement stmt, int index, T value) throws SQLException;
}
