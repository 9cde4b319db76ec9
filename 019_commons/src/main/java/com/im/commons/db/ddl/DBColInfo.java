/*
 * Holds one table column's name, type, nullability, default and Oracle Text flag. The type is held
 * as a NativeType, and the JDBC code, generic type and column definition are all read from it on
 * each call rather than stored. toString joins these into a column clause of a CREATE TABLE
 * statement.
 */
package com.im.commons.db.ddl;

/**
 * One column of a database table, as read from the database metadata.
 */
public class DBColInfo {

    private final String columnName;
    /**
     * Source of every derived getter below, so it must not be null for them to work.
     */
    private final DBDatabaseInfo.NativeType nativeType;
    private final boolean required;
    private final String defaultValue;
    private final String implementationType;
    private final boolean oracleTextIndexPresent;

    /**
     * @param defaultValue the plain default value, or null
     * @param implementationType the database's own name of the type, as it reported it
     * @param oracleTextIndexPresent whether an Oracle Text index covers the column
     */
    public DBColInfo(String columnName, DBDatabaseInfo.NativeType nativeType, boolean required, String defaultValue,
            String implementationType, boolean oracleTextIndexPresent) {
        this.columnName = columnName;
        this.nativeType = nativeType;
        this.required = required;
        this.defaultValue = defaultValue;
        this.implementationType = implementationType;
        this.oracleTextIndexPresent = oracleTextIndexPresent;
    }

    public String getColumnName() {
        return columnName;
    }

    public DBDatabaseInfo.NativeType getNativeType() {
        return nativeType;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getImplementationType() {
        return implementationType;
    }

    public boolean isOracleTextIndexPresent() {
        return oracleTextIndexPresent;
    }

    /**
     * Asks the native type each time, so two columns sharing one NativeType always report the same
     * code.
     */
    public int getJdbcType() {
        return nativeType.getJdbcType();
    }

    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        return nativeType.getColumnType();
    }

    /** The column's type as in CREATE TABLE, e.g. {@code VARCHAR(100)}. */
    public String getColumnDefinition() {
        return nativeType.columnDefinition();
    }

    /** {@link #getColumnDefinition()} as a MessageFormat pattern over size and scale. */
    public String getColumnDefinitionMesageFormat() {
        return nativeType.getColumnDefinitionMesageFormat();
    }

    @Override
    public String toString() {
        // For a column ID whose definition is INTEGER, required, with default 0, this gives "ID
        // INTEGER NOT NULL DEFAULT 0"; a null default adds nothing.
        return columnName + " " + getColumnDefinition() + (required ? " NOT NULL" : "")
                + (defaultValue != null ? " DEFAULT " + defaultValue : "");
    }
}
