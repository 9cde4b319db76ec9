/*
 * Describes how one database product behaves: its identifier quoting, LOB handling, name limits,
 * optional operations and chemistry cartridge. ColumnSQLType maps generic SQL type names and JDBC
 * codes to the kind of primary key a column of that type can hold. NativeType is a sized,
 * product-specific type, and reSize and reScale derive variants of it. The remaining methods turn
 * JDBC metadata, names and values into native types, defaults and SQL literals.
 */
package com.im.commons.db.ddl;

import com.im.commons.db.DBType;
import java.sql.Types;
import java.util.Locale;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * What the program knows about one database: its product, quoting, column types and the
 * operations it supports.
 */
public interface DBDatabaseInfo {

    /** Kinds of primary key value a column type can hold. */
    enum PKType {
        INTEGER, TEXT, NONE
    }

    /** Operations some databases lack. */
    enum DatabaseOperation {
        SEQUENCES,
        AUTOINCREMENT,
        BOOLEAN_COLUMN_TYPE,
        SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS
    }

    /** How the size of an existing column can be changed. */
    enum ResizingSupported {
        NONE, ENLARGE_ONLY, ANY
    }

    /**
     * SQL column types: the JDBC types (same names and codes as {@link Types}) and the chemistry
     * cartridge's MOLECULE.
     */
    enum ColumnSQLType {
        BIT(Types.BIT, PKType.NONE),
        TINYINT(Types.TINYINT, PKType.INTEGER),
        SMALLINT(Types.SMALLINT, PKType.INTEGER),
        INTEGER(Types.INTEGER, PKType.INTEGER),
        BIGINT(Types.BIGINT, PKType.INTEGER),
        FLOAT(Types.FLOAT, PKType.NONE),
        REAL(Types.REAL, PKType.NONE),
        DOUBLE(Types.DOUBLE, PKType.NONE),
        NUMERIC(Types.NUMERIC, PKType.INTEGER),
        DECIMAL(Types.DECIMAL, PKType.INTEGER),
        CHAR(Types.CHAR, PKType.TEXT),
        VARCHAR(Types.VARCHAR, PKType.TEXT),
        LONGVARCHAR(Types.LONGVARCHAR, PKType.NONE),
        NCHAR(Types.NCHAR, PKType.TEXT),
        NVARCHAR(Types.NVARCHAR, PKType.TEXT),
        LONGNVARCHAR(Types.LONGNVARCHAR, PKType.NONE),
        DATE(Types.DATE, PKType.NONE),
        TIME(Types.TIME, PKType.NONE),
        TIMESTAMP(Types.TIMESTAMP, PKType.NONE),
        TIMESTAMP_WITH_TIMEZONE(Types.TIMESTAMP_WITH_TIMEZONE, PKType.NONE),
        BINARY(Types.BINARY, PKType.NONE),
        VARBINARY(Types.VARBINARY, PKType.NONE),
        LONGVARBINARY(Types.LONGVARBINARY, PKType.NONE),
        BLOB(Types.BLOB, PKType.NONE),
        CLOB(Types.CLOB, PKType.NONE),
        NCLOB(Types.NCLOB, PKType.NONE),
        BOOLEAN(Types.BOOLEAN, PKType.NONE),
        ROWID(Types.ROWID, PKType.TEXT),
        /**
         * NUMBER and VARCHAR2 reuse the codes of NUMERIC and VARCHAR. They can be reached by name
         * but never by forJdbcType, because an earlier constant with the same code always wins.
         */
        NUMBER(Types.NUMERIC, PKType.INTEGER),
        VARCHAR2(Types.VARCHAR, PKType.TEXT),
        /**
         * Shares Types.OTHER with the constant below, so forJdbcType skips it explicitly to map
         * that code to OTHER.
         */
        MOLECULE(Types.OTHER, PKType.NONE),
        OTHER(Types.OTHER, PKType.NONE);

        private final int jdbcType;
        /**
         * Tells whether a column of this type can be an integer key, a text key or no key at all;
         * for example, LONGVARCHAR is NONE while VARCHAR is TEXT.
         */
        private final PKType primaryKeyType;

        ColumnSQLType(int jdbcType, PKType primaryKeyType) {
            this.jdbcType = jdbcType;
            this.primaryKeyType = primaryKeyType;
        }

        public int getJdbcType() {
            return jdbcType;
        }

        /** The kind of primary key a column of this type can be. */
        public PKType getPrimaryKeyType() {
            return primaryKeyType;
        }

        /** The type with this name, ignoring case; null for none. */
        public static ColumnSQLType findByName(String name) {
            if (name == null) {
                return null;
            }
            try {
                // Trimming and an English-locale upper case make " varchar2 " find VARCHAR2,
                // whatever the default locale's case rules are.
                return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException ex) {
                // Unknown names such as "TEXT" give null instead of an exception, so callers must
                // check the result.
                return null;
            }
        }

        /** The type of this JDBC type code; OTHER for codes without one. */
        public static ColumnSQLType forJdbcType(int jdbcType) {
            // Scans in declaration order, so Types.VARCHAR returns VARCHAR and Types.NUMERIC
            // returns NUMERIC. A code with no constant falls through to OTHER.
            for (ColumnSQLType t : values()) {
                if (t.jdbcType == jdbcType && t != MOLECULE) {
                    return t;
                }
            }
            return OTHER;
        }
    }

    /** A column type as one database names it, with its size. */
    interface NativeType {

        int getJdbcType();

        /** The database's name of the type, in upper case. */
        String getNativeType();

        int getLength();

        int getScale();

        ColumnSQLType getColumnType();

        /** The column definition as a {@link java.text.MessageFormat} pattern: {0} size, {1} scale. */
        String getColumnDefinitionMesageFormat();

        /** The column definition for CREATE or ALTER TABLE, e.g. {@code VARCHAR(100)}. */
        String columnDefinition();

        /** The same type with another length. */
        default NativeType reSize(int length) {
            // Builds a new PlatformNativeType that copies every property but the length. The
            // format is passed on only when sizedFormat keeps it.
            return new AbstractDBInfo.PlatformNativeType(getJdbcType(), getNativeType(), length, getScale(), getColumnType(), sizedFormat());
        }

        /** The same type with another scale. */
        default NativeType reScale(int scale) {
            return new AbstractDBInfo.PlatformNativeType(getJdbcType(), getNativeType(), getLength(), scale, getColumnType(), sizedFormat());
        }

        /**
         * Keeps the pattern only if it has a size placeholder: "VARCHAR({0})" is kept, while
         * "DATE" or a null pattern gives null.
         */
        private String sizedFormat() {
            String format = getColumnDefinitionMesageFormat();
            return format != null && format.contains("{0}") ? format : null;
        }
    }

    DBType getDBType();

    String getDBIdentifierQuoteString();

    LobHandler getLobHandler();

    int getMaxTableNameLength();

    boolean supportsOperation(DatabaseOperation operation);

    boolean isSupportsSchemas();

    /** Turns a column default read from the database metadata into the plain value. */
    String prepareDefaultFromDatabaseMetadata(String value, ColumnSQLType colType);

    /** The native type of a column as the JDBC metadata describes it. */
    NativeType nativeType(int jdbcType, String suppliedType, int size, int scale);

    /** The native type of this name. */
    NativeType nativeType(String nativeType);

    /** The native types a column of this generic type ({@link GenericColumnType#getId()}) can have; the first is preferred. */
    NativeType[] availableNativeTypesForColumnType(String genericType);

    /** The SQL literal of a value given as text, for a column of this Java class and type. */
    String convertAndWriteVariable(String className, ColumnSQLType colType, String value);

    /** The value to bind for a column of this Java class and type. */
    Object createBindVariable(String className, ColumnSQLType colType, Object value);

    boolean isCartridgeInstalled();

    boolean isCartridgeRunning();

    /** Owner of the chemistry cartridge, or null. */
    String getCartridgeOwner();

    /** Version of the chemistry cartridge's server, or null. */
    String getJChemCartServerJChemVersion();
}
