/*
 * Default handler for String columns: null becomes setNull with the column's JDBC type, CLOB
 * columns are streamed through a Spring LobCreator, and everything else uses setString. The public
 * methods are final and delegate to the protected default* methods, so a subclass can change the
 * placeholder or how non-null text is bound while null handling stays fixed.
 */
package com.im.commons.db.columnhandling.impl;

import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobCreator;

/**
 * Binds text: CLOB columns as character streams, others as strings; null as SQL NULL.
 */
public class DefaultStringColumnHandler implements ColumnHandler<String> {

    private final int jdbcType;
    private final DBDatabaseInfo.ColumnSQLType columnType;
    /**
     * Created on the first CLOB bind and then reused by this handler.
     */
    private LobCreator lobCreator;

    /**
     * Without arguments the column is treated as VARCHAR in both its JDBC and its SQL type.
     */
    public DefaultStringColumnHandler() {
        this(Types.VARCHAR, DBDatabaseInfo.ColumnSQLType.VARCHAR);
    }

    public DefaultStringColumnHandler(int jdbcType, DBDatabaseInfo.ColumnSQLType columnType) {
        this.jdbcType = jdbcType;
        this.columnType = columnType;
    }

    @Override
    public final String createPlaceHolder() {
        return defaultCreatePlaceHolder();
    }

    @Override
    public final void bindValue(PreparedStatement stmt, int index, String value) throws SQLException {
        // Null is handled here, so defaultBindValue and its overrides never receive null.
        if (value == null) {
            stmt.setNull(index, jdbcType);
        } else {
            defaultBindValue(stmt, index, value);
        }
    }

    protected String defaultCreatePlaceHolder() {
        return "?";
    }

    protected void defaultBindValue(PreparedStatement stmt, int index, String value) throws SQLException {
        // Either marker is enough: a column with SQL type VARCHAR but JDBC type Types.CLOB is
        // still streamed.
        if (columnType == DBDatabaseInfo.ColumnSQLType.CLOB || jdbcType == Types.CLOB) {
            // The length is value.length(), the number of UTF-16 chars, which equals the number of
            // characters the StringReader yields.
            getLobCreator().setClobAsCharacterStream(stmt, index, new StringReader(value), value.length());
        } else {
            stmt.setString(index, value);
        }
    }

    protected LobCreator getLobCreator() {
        if (lobCreator == null) {
            lobCreator = new DefaultLobHandler().getLobCreator();
        }
        return lobCreator;
    }
}
