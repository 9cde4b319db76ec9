/*
 * Capability for a field whose values live in database columns. It tells the table and schema, the
 * column classes, the sort columns for a direction, the value handler that reads the values, and
 * the join that reaches them. Each column is a DBColumn that reports its type, definition and
 * constraints. A column takes renames and size changes through a DFEnvironmentRW.
 */
package com.im.df.api.capabilities;

import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * The field's values are in database columns.
 */
public interface DBFieldCapability extends DFCapability {

    DBTableInfo getTableInfo();

    String getTable();

    String getDBSchemaName();

    SchemaQualifiedName getSchemaPlusTable();

    List<DBColumn> getColumns();

    Class[] getColumnClasses();

    String[] getSortColumnNames(boolean isAscending);

    boolean[] getSortColumnsAscDesc(boolean isAscending);

    DBValueHandler<?> getValueHandler();

    SQLJoin getJoin();

    /**
     * One column of a field.
     */
    interface DBColumn {

        String getColumnName();

        void setColumnName(String columnName, DFEnvironmentRW env);

        int getScale();

        void setScale(int scale, DFEnvironmentRW env);

        int getLength();

        void setLength(int length, DFEnvironmentRW env);

        boolean isRequired();

        String getDefaultValue();

        int getJdbcType();

        String getNativeType();

        DBDatabaseInfo.ColumnSQLType getColumnType();

        String columnDefinition();

        DFField getField();

        DBDatabaseInfo.ResizingSupported getResizingSupported();

        boolean canDrop();

        void handleUpdateColInfo(DBColInfo old, DBColInfo nue);

        boolean isPropertyEditable(String propertyName);

        boolean isColumnValid();

        boolean isColumnInitialized();

        /**
         * The wrapper type lets this return null as well as true or false.
         */
        Boolean isOracleTextIndex();

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }
}
