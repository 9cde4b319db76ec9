/*
 * Helpers for DAO code. bindFieldValues writes one field's value into a PreparedStatement column
 * by column through ColumnHandlers. getColumnHandler builds those handlers from a column's name,
 * JDBC type and column type plus the database info. retrieveDistintValues runs a SELECT DISTINCT
 * over a field's columns and uses SelectDistinctQuery to turn each row back into a field value.
 */
package com.im.df.impl.db.dao;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerManager;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.jdbc.object.MappingSqlQuery;

/**
 * Common operations shared between DAO objects that are used when binding values and retrieving distinct values.
 * Should be converted to utility class, if will be possible.
 * 
 */
public final class DFDaoCommon {

    private static final Logger myLogger = Logger.getLogger(DFDaoCommon.class.getName());

    /**
     * The value handler splits the value into one argument per column, matched by index to
     * getColumns() and getColumnClasses(), and bound at consecutive indexes from counter; the next
     * free index is returned. The field must have DBFieldCapability, or cap is null and the call
     * fails with NullPointerException.
     */
    static int bindFieldValues( final DatabasePlatform platform, final PreparedStatement pstmt, final DFField field, final Object value, final int counter ) throws SQLException {
        myLogger.log(Level.FINE, "Preparing {0} {1} for field {2}", new Object[]{counter, value, field.getName()});
        final DBFieldCapability cap = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
        final DBValueHandler vh = cap.getValueHandler();
        // Example: with counter 3 and a value split into two arguments, positions 3 and 4 are
        // bound and 5 is returned, which is where the next field's binding starts.
        Object args[] = vh.dissasembleValue(value);
        for (int i = 0; i < args.length; ++i) {
            DBFieldCapability.DBColumn col = cap.getColumns().get(i);
            Object bindValue = args[i];
            // A new ColumnHandler is created for each column on every call, using the column class
            // at the same index.
            ColumnHandler ch = getColumnHandler(col, cap.getColumnClasses()[i], platform);
            ch.bindValue(pstmt, counter + i, bindValue);
            myLogger.log(Level.FINE, "Binding {0} {1} to column {2}", new Object[]{counter + i, value, col.getColumnName()});
        }
        return counter + args.length;
    }

    /**
     * Overload that takes the database info from the platform.
     */
    public static ColumnHandler getColumnHandler( DBFieldCapability.DBColumn col, Class colClass, DatabasePlatform platform ) {
        return getColumnHandler(col, colClass, platform.getDBInfo());
    }

    public static ColumnHandler getColumnHandler( DBFieldCapability.DBColumn col, Class colClass, DBDatabaseInfo dbInfo ) {
        return new ColumnHandlerManager(colClass, dbInfo).createColumnHandler(col.getColumnName(), col.getJdbcType(), col.getColumnType());
    }

    /**
     * Spring MappingSqlQuery that turns each result row into a field value. The field's
     * DBFieldCapability is looked up at construction and reused for every row.
     */
    private static class SelectDistinctQuery extends MappingSqlQuery {

        private DFField field;
        private DBFieldCapability cap;

        SelectDistinctQuery( String sql, DFField field, DataSource dataSource ) {
            super(dataSource, sql);
            this.field = field;
            cap = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
            assert cap != null : "Must be a database field";
            this.field = field;
            cap = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
            assert cap != null : "Must be a database field";

        }

        @Override
        protected Object mapRow( ResultSet resultSet, int i ) throws SQLException {
            // Each row is passed, together with the capability and the field's convertor, to
            // DifDaoUtils.extractValue, and its result becomes the list element.
            return DifDaoUtils.extractValue(cap, field.getConvertor(), resultSet);
        }
    }

    /**
     * The field is found by id among the entity's fields, and the query reads only the entity's
     * first table (index 0). The field must exist, but that is checked only by an assert, which
     * applies only when assertions are enabled. The list holds one mapRow result per distinct row.
     */
    public static List retrieveDistintValues( String fieldId, DFEntity entity,
                                              DatabasePlatform platform,
                                              DataSource dataSource ) {
        myLogger.entering(DFDaoCommon.class.getName(), "retrieveDistintValues", new Object[]{fieldId});
        DFField field = entity.getFields().findItemById(fieldId);
        assert field != null : "Incorrect field specified";
        final String cols[] = DifDaoUtils.columnNamesForField(field);
        String sql = new SQLElementFactory(platform.getDBInfo()).sqlSelectDistinct(new TableDefinition(DifDaoUtils.tableForEntity(entity, 0)), cols).generateSql();
        MappingSqlQuery selectQuery = new SelectDistinctQuery(sql, field, dataSource);
        List results = selectQuery.execute();
        return results;
    }
}
