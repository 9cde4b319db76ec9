/*
 * Describes one database column for a new-type option set: a column name plus a native type
 * definition that callers can replace. The definition given at construction stays the single entry
 * of getAllNativeTypeDefinitions. Static native types for integer, decimal, boolean, date, binary
 * and text columns are chosen from a value class by getNativeType. Validation always passes and
 * listeners are not kept.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.db.ddl.AbstractDBInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.beans.PropertyChangeListener;
import java.util.Date;

public class MColumnInfo implements DFNewTypeWellKnownOptions.DBColumnInfo {

    private String columnName;

    private DBDatabaseInfo.NativeType nt;

    /**
     * Fixed at construction; setNativeTypeDefinition changes only nt, so after a replacement
     * getNativeTypeDefinition and getAllNativeTypeDefinitions return different definitions.
     */
    private DBDatabaseInfo.NativeType defaultDef;

    public static final DBDatabaseInfo.NativeType INTEGER_NT = new AbstractDBInfo.PlatformNativeType(java.sql.Types.INTEGER, "INTEGER", 4, 0, "INTEGER");

    public static final DBDatabaseInfo.NativeType DECIMAL_NT = new AbstractDBInfo.PlatformNativeType(java.sql.Types.DECIMAL, "DECIMAL", 6, 2, "DECIMAL");

    public static final DBDatabaseInfo.NativeType BOOLEAN_NT = new AbstractDBInfo.PlatformNativeType(java.sql.Types.BOOLEAN, "BOOLEAN", 1, 0, "BOOLEAN");

    public static final DBDatabaseInfo.NativeType DATE_NT = new AbstractDBInfo.PlatformNativeType(java.sql.Types.DATE, "DATE", 8, 0, "DATE");

    public static final DBDatabaseInfo.NativeType BINARY_NT = new AbstractDBInfo.PlatformNativeType(java.sql.Types.BLOB, "BLOB", 8, 0, "BLOB");

    public static final DBDatabaseInfo.NativeType TEXT_NT = new AbstractDBInfo.PlatformNativeType(java.sql.Types.VARCHAR, "VARCHAR", 100, 0, "VARCHAR");

    public MColumnInfo(String columnName, DBDatabaseInfo.NativeType nt) {
        this.nt = nt;
        this.defaultDef = nt;
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public DBDatabaseInfo.NativeType getNativeTypeDefinition() {
        return nt;
    }

    public void setNativeTypeDefinition(DBDatabaseInfo.NativeType nativeTypeDef) {
        nt = nativeTypeDef;
    }

    /**
     * Only builds the definition and does not store it, so it takes effect only once passed to
     * setNativeTypeDefinition.
     */
    public DBDatabaseInfo.NativeType createNativeTypeDefinition(int jdbcType, String columnType, int length, int scale) {
        DBDatabaseInfo.NativeType newNT = new AbstractDBInfo.PlatformNativeType(jdbcType, columnType, length, scale, "");
        return newNT;
    }

    /**
     * Checks run in a fixed order and the first match wins. Example: Double.class gives
     * DECIMAL_NT, and java.sql.Date, a subclass of java.util.Date, gives DATE_NT. Primitive
     * int.class or Long.class match nothing and raise IllegalArgumentException, and a null class
     * fails inside isAssignableFrom with NullPointerException.
     */
    public static DBDatabaseInfo.NativeType getNativeType(Class<?> valueClass) {
        if (Integer.class.isAssignableFrom(valueClass)) {
            return INTEGER_NT;
        }
        if (Float.class.isAssignableFrom(valueClass) || Double.class.isAssignableFrom(valueClass)) {
            return DECIMAL_NT;
        }
        if (String.class.isAssignableFrom(valueClass)) {
            return TEXT_NT;
        }
        if (Boolean.class.isAssignableFrom(valueClass)) {
            return BOOLEAN_NT;
        }
        if (Date.class.isAssignableFrom(valueClass)) {
            return DATE_NT;
        }
        if (byte[].class.isAssignableFrom(valueClass)) {
            return BINARY_NT;
        }
        throw new IllegalArgumentException("Unknown type: " + valueClass);
    }

    @Override
    public DBDatabaseInfo.NativeType[] getAllNativeTypeDefinitions() {
        return new DBDatabaseInfo.NativeType[]{defaultDef};
    }

    public boolean isValid() {
        return true;
    }

    public String getErrorMessage() {
        return null;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
    }

}
