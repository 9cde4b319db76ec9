/*
 * Holds a database column's name, scale, length, JDBC type code and native type name as plain
 * mutable fields, serving as the column of a field. MChemTermFieldNTO.createItem fills one by
 * copying values from a native type definition and then attaches it to a new field. Setters store
 * values directly; their environment arguments are ignored and no listeners are notified.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;

import java.beans.PropertyChangeListener;

public final class MDBColumn implements DBFieldCapability.DBColumn {

    private String columnName;

    private int scale;

    private int length;
    
    private boolean required;
    
    private int jdbcType;
    
    private String nativeType;
    
    /**
     * Leaves the name and native type null and scale, length and JDBC type at zero until the
     * setters run, as MChemTermFieldNTO.createItem does.
     */
    public MDBColumn(){};
    
    public MDBColumn(String columnName){
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * The environment argument is ignored here and in the other setters; the value is stored
     * directly with no listener notification.
     */
    public void setColumnName(String columnName, DFEnvironmentRW env) {
        this.columnName = columnName;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale, DFEnvironmentRW env) {
        this.scale = scale;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length, DFEnvironmentRW env) {
        this.length = length;
    }

    /**
     * No setter assigns required, so this is always false.
     */
    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public String getNativeType() {
        return nativeType;
    }

    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }

    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String columnDefinition() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DFField getField() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DBDatabaseInfo.ResizingSupported getResizingSupported() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    public boolean canDrop() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void handleUpdateColInfo(DBColInfo old, DBColInfo nue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isPropertyEditable(String propertyName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Validity and initialization checks always report true, whichever fields were set.
     */
    public boolean isColumnValid() {
        return true;
    }

    public boolean isColumnInitialized() {
        return true;
    }

    /**
     * Always Boolean.FALSE, never null.
     */
    public Boolean isOracleTextIndex() {
        return Boolean.FALSE;
    }

}
