/*
 * Builds and binds one INSERT statement for a single row of an entity, for use by Spring's
 * JdbcTemplate. The column list puts the id field's columns first when an explicit id is given,
 * then the columns of each field named by a data key, in the map's iteration order. getSql,
 * getHandlers and bind each walk the data map separately, so they line up only while that map
 * keeps the same keys and order. When there is no id and the data is empty, the platform's
 * default-row statement is used instead. The statement is prepared with RETURN_GENERATED_KEYS so
 * that the caller's key holder can collect generated keys.
 */
package com.im.df.impl.db.dao;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerManager;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.DBUtils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.SqlProvider;

class RowInsertPreparedStatementCreator implements PreparedStatementCreator, SqlProvider {

    private static final Logger LOG = Logger.getLogger(RowInsertPreparedStatementCreator.class.getName());

    private final Object id;
    private final Map<String, Object> data;
    private final DFField idField;
    private final String[] idCols;
    private final DFEntity entity;
    private final DatabasePlatform platform;
    /**
     * Built lazily on the first getSql() call and then cached, so it reflects the data keys
     * present at that moment.
     */
    private List<ColumnHandler> handlers;

    RowInsertPreparedStatementCreator(Object id,
                                      Map<String, Object> data,
                                      DFField idField,
                                      DFEntity entity,
                                      DatabasePlatform platform) {
        this.id = id;
        this.data = data;
        this.idField = idField;
        this.idCols = DifDaoUtils.columnNamesForField(idField);
        this.entity = entity;
        this.platform = platform;
    }

    public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
        String insertSql = getSql();
        // getSql() runs again on every call, so each statement gets SQL that matches the current
        // id and data.
        PreparedStatement stmt = connection.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
        bind(stmt);
        return stmt;
    }

    public String getSql() {
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("INSERT INTO ").append(DifDaoUtils.schemaPlusTableForEntity(entity)).append(" (\n");
        // Id columns come first only when an explicit id was supplied; bind() puts the id values
        // at the same leading parameter indexes.
        if (id != null) {
            DBUtils.join(sqlBuilder, idCols, ",");
        } else if (data.isEmpty()) {
            // nothing to insert - let the platform create a row with default values
            String sqlInsertRowDefaults = platform.sqlInsertRowDefaults(
                    DifDaoUtils.schemaPlusTableForEntity(entity), idCols);
            // Returns the platform's SQL as it is and discards the builder, so no handlers are
            // created and bind() sets no parameters.
            return sqlInsertRowDefaults;
        }

        Iterator<String> it = data.keySet().iterator();

        int k = 0;
        while (it.hasNext()) {
            String key = it.next();
            final DFField field = entity.getFields().findItemById(key);
            final String[] fCols = DifDaoUtils.columnNamesForField(field);
            // Decides where commas go. With an id, every data field is preceded by a comma, for
            // example "ID,A,B". Without an id, the first field has none, because k is 0, and each
            // later field gets one.
            if (id != null || k > 0) {
                sqlBuilder.append(",");
            }
            k++;
            DBUtils.join(sqlBuilder, fCols, ",");
        }
        sqlBuilder.append("\n) values (\n");

        // There is one placeholder per column, not per field. For example, an id field with one
        // column plus data fields of one and two columns gives four handlers and four
        // placeholders.
        List<ColumnHandler> hndlrs = getHandlers(); //one handler per inserted column
        for (int i = 0; i < hndlrs.size(); i++) {
            if (i != 0) sqlBuilder.append(",");
            sqlBuilder.append(hndlrs.get(i).createPlaceHolder());
        }
        sqlBuilder.append("\n)");
        String sql = sqlBuilder.toString();
        return sql;

    }

    private List<ColumnHandler> getHandlers() {
        if (handlers == null) {
            handlers = new ArrayList<ColumnHandler>();
            int j = 0;
            if (id != null) {
                DBDatabaseInfo.ColumnSQLType[] idColsSQLtypes = DifDaoUtils.columnTypesForField(idField);
                int[] idColsJDBCtypes = DifDaoUtils.jdbcTypesForField(idField);
                DBFieldCapability c = (DBFieldCapability) DIFUtilities.findCapability(idField, DBFieldCapability.class);
                //create the column handlers for the id field
                for (j = 0; j < idCols.length; j++) {
                    // Column classes, names, JDBC types and SQL types are read by the same index
                    // j, so the capability's column class array is used in parallel with idCols.
                    ColumnHandler ch = new ColumnHandlerManager(c.getColumnClasses()[j], platform.getDBInfo()).createColumnHandler(
                            idCols[j],
                            idColsJDBCtypes[j], idColsSQLtypes[j]);
                    handlers.add(ch);
                }
            }

            Iterator<String> it = data.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                final DFField field = entity.getFields().findItemById(key);
                final String[] fCols = DifDaoUtils.columnNamesForField(field);
                final DBDatabaseInfo.ColumnSQLType[] fColsSQLtypes = DifDaoUtils.columnTypesForField(field);
                final int[] fColsJDBCtypes = DifDaoUtils.jdbcTypesForField(field);
                final DBFieldCapability c = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
                for (int i = 0; i < fCols.length; i++) {
                    // Each handler is built from the column class, name, JDBC type and SQL type at
                    // the same index i, in the same field order that getSql() used for the column
                    // list.
                    ColumnHandler ch = new ColumnHandlerManager(c.getColumnClasses()[i], platform.getDBInfo()).createColumnHandler(
                            fCols[i],
                            fColsJDBCtypes[i], fColsSQLtypes[i]);
                    handlers.add(ch);
                }
            }
        }
        return handlers;
    }

    private void bind(PreparedStatement stmt) throws SQLException {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(java.util.logging.Level.FINEST, "Binding data using connection: {0}", stmt.getConnection());
        }

        // i is the next parameter index: data values are bound at the indexes after the id
        // columns. JDBC parameter indexes start at 1.
        int i = 1;
        // bindFieldValues returns the next free parameter index. For example, an id field with two
        // columns binds indexes 1 and 2 and returns 3, so the first data column binds at 3.
        if (id != null) {
            //bind the column values for the id field
            i = DFDaoCommon.bindFieldValues(platform, stmt, idField, id, i);
        }

        // Iterates the data map in the same order as getSql(), so each value lands on the
        // placeholder of its own column.
        for (Map.Entry<String, Object> e : data.entrySet()) {
            final DFField fld = entity.getFields().findItemById(e.getKey());
            i = DFDaoCommon.bindFieldValues(platform, stmt, fld, e.getValue(), i);
        }
    }

}
