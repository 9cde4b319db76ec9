/*
 * Implements the product-dependent parts of DBDatabaseInfo for the five DBType values. A
 * per-product type table maps generic column types and catalogue type names to PlatformNativeType
 * instances, whose column definitions are rendered with MessageFormat. The constructor records
 * which operations each product lacks, and the remaining methods turn defaults and bind values
 * between text, SQL literals and JDBC objects. The type table is built once per instance on first
 * use; subclasses supply the identifier quote string and can add unsupported operations.
 */
package com.im.commons.db.ddl;

import com.google.common.base.Preconditions;
import com.im.commons.db.DBType;
import com.im.commons.db.util.DBUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * Database info built from a table of each product's column types. Subclasses adjust what their
 * product does differently.
 */
public abstract class AbstractDBInfo implements DBDatabaseInfo {

    private static final Logger LOG = Logger.getLogger(AbstractDBInfo.class.getName());

    /** Operations this database lacks. */
    protected final Set<DatabaseOperation> unsupportedDatabaseOperations = EnumSet.noneOf(DatabaseOperation.class);

    private final DBType dbType;
    /**
     * Only handed out by getDBIdentifierQuoteString; nothing in this class quotes with it.
     */
    private final String dbIdentifierQuoteString;
    /**
     * One Spring DefaultLobHandler per instance, returned by getLobHandler.
     */
    private final LobHandler lobHandler = new DefaultLobHandler();

    protected AbstractDBInfo(DBType dbType, String dbIdentifierQuoteString) {
        // A null product would break the type-table switch later, so it fails at once with a
        // NullPointerException naming dbType.
        this.dbType = Preconditions.checkNotNull(dbType, "dbType");
        this.dbIdentifierQuoteString = dbIdentifierQuoteString;
        // ORACLE lacks both auto-increment and a boolean column type, SQLSERVER and MYSQL lack
        // only the boolean type, and DERBY and POSTGRESQL lack neither.
        switch (dbType) {
            case ORACLE:
                unsupportedDatabaseOperations.add(DatabaseOperation.AUTOINCREMENT);
                unsupportedDatabaseOperations.add(DatabaseOperation.BOOLEAN_COLUMN_TYPE);
                break;
            case SQLSERVER:
            case MYSQL:
                unsupportedDatabaseOperations.add(DatabaseOperation.BOOLEAN_COLUMN_TYPE);
                break;
            default:
                break;
        }
    }

    /**
     * A native type of the database. The last constructor argument names its
     * {@link DBDatabaseInfo.ColumnSQLType}; an unknown name leaves the JDBC type to decide.
     */
    public static class PlatformNativeType implements NativeType {

        private final int jdbcType;
        private final String nativeType;
        private final int size;
        private final int scale;
        private final ColumnSQLType columnType;
        private final String format;

        public PlatformNativeType(int jdbcType, String nativeType, int size, String columnType) {
            this(jdbcType, nativeType, size, 0, columnType);
        }

        public PlatformNativeType(int jdbcType, String nativeType, int size, int scale, String columnType) {
            // The column type comes from the name when ColumnSQLType knows it, else from
            // forJdbcType(jdbcType); the format is left null so the default pattern is derived.
            this(jdbcType, nativeType, size, scale, columnTypeOf(columnType, jdbcType), null);
        }

        /**
         * @param format column definition pattern, {0} size and {1} scale; null for the usual one
         * of the type: {@code NAME(size)} for character and binary strings, {@code NAME(size,scale)}
         * for exact numbers, else {@code NAME}
         */
        public PlatformNativeType(int jdbcType, String nativeType, int size, int scale, ColumnSQLType columnType, String format) {
            this.jdbcType = jdbcType;
            this.nativeType = nativeType;
            this.size = size;
            this.scale = scale;
            this.columnType = columnType;
            // Every instance ends up with a format, so columnDefinition never formats a null
            // pattern.
            this.format = format != null ? format : defaultFormat(nativeType, columnType, size);
        }

        private static ColumnSQLType columnTypeOf(String name, int jdbcType) {
            ColumnSQLType t = ColumnSQLType.findByName(name);
            return t != null ? t : ColumnSQLType.forJdbcType(jdbcType);
        }

        private static String defaultFormat(String name, ColumnSQLType type, int size) {
            // Without a positive size there is nothing to fill in, so the bare name is used;
            // VARCHAR with size 0 renders as VARCHAR, not VARCHAR(0).
            if (size <= 0 || type == null) {
                return name;
            }
            switch (type) {
                case CHAR:
                case VARCHAR:
                case VARCHAR2:
                case NCHAR:
                case NVARCHAR:
                case BINARY:
                case VARBINARY:
                    // With name VARCHAR and size 50 the pattern VARCHAR({0}) renders as
                    // VARCHAR(50).
                    return name + "({0})";
                case NUMERIC:
                case NUMBER:
                case DECIMAL:
                    // NUMERIC with size 15 and scale 5 renders as NUMERIC(15,5); a scale of 0
                    // still prints as ,0.
                    return name + "({0},{1})";
                default:
                    return name;
            }
        }

        @Override
        public int getJdbcType() {
            return jdbcType;
        }

        @Override
        public String getNativeType() {
            return nativeType;
        }

        @Override
        public int getLength() {
            return size;
        }

        @Override
        public int getScale() {
            return scale;
        }

        @Override
        public ColumnSQLType getColumnType() {
            return columnType;
        }

        @Override
        public String getColumnDefinitionMesageFormat() {
            return format;
        }

        @Override
        public String columnDefinition() {
            // Size and scale are passed as strings so MessageFormat does not group digits: size
            // 1000 gives VARCHAR(1000), not VARCHAR(1,000). Locale.ROOT keeps the output
            // independent of the default locale.
            return new MessageFormat(format, Locale.ROOT).format(new Object[]{String.valueOf(size), String.valueOf(scale)});
        }

        /** The same type with another size and scale. */
        PlatformNativeType resize(int newSize, int newScale) {
            // Keeps the pattern, so the copy renders the new numbers in the same definition; the
            // type-table entries themselves are never changed.
            return new PlatformNativeType(jdbcType, nativeType, newSize, newScale, columnType, format);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PlatformNativeType)) {
                return false;
            }
            PlatformNativeType o = (PlatformNativeType) obj;
            // Format takes part in equality, so the same name and sizes with different patterns
            // are unequal.
            return jdbcType == o.jdbcType && size == o.size && scale == o.scale && columnType == o.columnType
                    && Objects.equals(nativeType, o.nativeType) && Objects.equals(format, o.format);
        }

        @Override
        public int hashCode() {
            // Leaving format out of the hash still keeps equal objects hashing alike, since equal
            // objects agree on every field hashed here.
            return Objects.hash(jdbcType, nativeType, size, scale, columnType);
        }

        @Override
        public String toString() {
            // Prints the SQL column definition, as used in DDL, rather than the field values.
            return columnDefinition();
        }
    }

    /** A row of a product's type table: for creating columns of a generic type (or null: a name only read). */
    private static final class TypeEntry {

        /**
         * availableNativeTypesForColumnType skips rows where this is null, while both nativeType
         * lookups still find them by name.
         */
        final GenericColumnType generic;
        final PlatformNativeType type;

        TypeEntry(GenericColumnType generic, String name, ColumnSQLType columnType, String format, int size, int scale) {
            this.generic = generic;
            // The JDBC type is taken from the column type, so each row only names its
            // ColumnSQLType.
            this.type = new PlatformNativeType(columnType.getJdbcType(), name, size, scale, columnType, format);
        }
    }

    /**
     * Rows without a default size or scale; a reader that needs real sizes resizes the row through
     * nativeType(int, String, int, int).
     */
    private static TypeEntry t(GenericColumnType g, String name, ColumnSQLType c, String format) {
        return new TypeEntry(g, name, c, format, 0, 0);
    }

    private static TypeEntry t(GenericColumnType g, String name, ColumnSQLType c, String format, int size, int scale) {
        return new TypeEntry(g, name, c, format, size, scale);
    }

    private static final GenericColumnType I = GenericColumnType.INTEGER, F = GenericColumnType.FLOAT,
            T = GenericColumnType.TEXT, B = GenericColumnType.BOOLEAN, D = GenericColumnType.DATE,
            BIN = GenericColumnType.BINARY, U = GenericColumnType.URL;

    /**
     * Rows with a generic type come first and are what availableNativeTypesForColumnType offers,
     * in table order; rows with null only help recognise catalogue names. When two rows share a
     * name, such as the text and URL rows both named VARCHAR, lookups by name always return the
     * earlier one, here the one with size 200.
     */
    private static List<TypeEntry> typeTable(DBType type) {
        switch (type) {
            case POSTGRESQL:
                return List.of(
                        t(I, "INTEGER", ColumnSQLType.INTEGER, "INTEGER"),
                        t(I, "BIGINT", ColumnSQLType.BIGINT, "BIGINT"),
                        t(F, "DOUBLE", ColumnSQLType.DOUBLE, "DOUBLE PRECISION"),
                        t(F, "NUMERIC", ColumnSQLType.NUMERIC, "NUMERIC({0},{1})", 15, 5),
                        t(T, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 200, 0),
                        t(T, "TEXT", ColumnSQLType.VARCHAR, "TEXT"),
                        t(B, "BOOLEAN", ColumnSQLType.BOOLEAN, "BOOLEAN"),
                        t(D, "TIMESTAMP", ColumnSQLType.TIMESTAMP, "TIMESTAMP"),
                        t(D, "DATE", ColumnSQLType.DATE, "DATE"),
                        t(BIN, "BYTEA", ColumnSQLType.BINARY, "BYTEA"),
                        t(U, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 1000, 0),
                        t(null, "INT4", ColumnSQLType.INTEGER, "INTEGER"),
                        t(null, "INT8", ColumnSQLType.BIGINT, "BIGINT"),
                        t(null, "INT2", ColumnSQLType.SMALLINT, "SMALLINT"),
                        t(null, "SERIAL", ColumnSQLType.INTEGER, "SERIAL"),
                        t(null, "BIGSERIAL", ColumnSQLType.BIGINT, "BIGSERIAL"),
                        t(null, "FLOAT8", ColumnSQLType.DOUBLE, "DOUBLE PRECISION"),
                        t(null, "FLOAT4", ColumnSQLType.REAL, "REAL"),
                        t(null, "BOOL", ColumnSQLType.BIT, "BOOLEAN"),
                        t(null, "BPCHAR", ColumnSQLType.CHAR, "CHAR({0})"),
                        t(null, "TIMESTAMPTZ", ColumnSQLType.TIMESTAMP, "TIMESTAMP WITH TIME ZONE"));
            case DERBY:
                return List.of(
                        t(I, "INTEGER", ColumnSQLType.INTEGER, "INTEGER"),
                        t(I, "BIGINT", ColumnSQLType.BIGINT, "BIGINT"),
                        t(I, "SMALLINT", ColumnSQLType.SMALLINT, "SMALLINT"),
                        t(F, "DOUBLE", ColumnSQLType.DOUBLE, "DOUBLE"),
                        t(F, "REAL", ColumnSQLType.REAL, "REAL"),
                        t(F, "DECIMAL", ColumnSQLType.DECIMAL, "DECIMAL({0},{1})", 15, 5),
                        t(T, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 200, 0),
                        t(T, "LONG VARCHAR", ColumnSQLType.LONGVARCHAR, "LONG VARCHAR"),
                        t(T, "CLOB", ColumnSQLType.CLOB, "CLOB"),
                        t(B, "BOOLEAN", ColumnSQLType.BOOLEAN, "BOOLEAN"),
                        t(D, "TIMESTAMP", ColumnSQLType.TIMESTAMP, "TIMESTAMP"),
                        t(D, "DATE", ColumnSQLType.DATE, "DATE"),
                        t(BIN, "BLOB", ColumnSQLType.BLOB, "BLOB"),
                        t(U, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 1000, 0),
                        t(null, "CHAR", ColumnSQLType.CHAR, "CHAR({0})"),
                        t(null, "NUMERIC", ColumnSQLType.NUMERIC, "NUMERIC({0},{1})"));
            case SQLSERVER:
                return List.of(
                        t(I, "INT", ColumnSQLType.INTEGER, "INT"),
                        t(I, "BIGINT", ColumnSQLType.BIGINT, "BIGINT"),
                        t(I, "SMALLINT", ColumnSQLType.SMALLINT, "SMALLINT"),
                        t(F, "FLOAT", ColumnSQLType.DOUBLE, "FLOAT"),
                        t(F, "REAL", ColumnSQLType.REAL, "REAL"),
                        t(F, "DECIMAL", ColumnSQLType.DECIMAL, "DECIMAL({0},{1})", 15, 5),
                        t(F, "NUMERIC", ColumnSQLType.NUMERIC, "NUMERIC({0},{1})", 15, 5),
                        t(T, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 200, 0),
                        t(T, "NVARCHAR", ColumnSQLType.NVARCHAR, "NVARCHAR({0})", 200, 0),
                        t(T, "TEXT", ColumnSQLType.LONGVARCHAR, "TEXT"),
                        t(T, "NTEXT", ColumnSQLType.LONGNVARCHAR, "NTEXT"),
                        t(B, "BIT", ColumnSQLType.BIT, "BIT"),
                        t(D, "DATETIME", ColumnSQLType.TIMESTAMP, "DATETIME"),
                        t(D, "DATETIME2", ColumnSQLType.TIMESTAMP, "DATETIME2"),
                        t(D, "DATE", ColumnSQLType.DATE, "DATE"),
                        t(BIN, "IMAGE", ColumnSQLType.LONGVARBINARY, "IMAGE"),
                        t(BIN, "VARBINARY", ColumnSQLType.VARBINARY, "VARBINARY(MAX)"),
                        t(U, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 1000, 0),
                        t(null, "INT IDENTITY", ColumnSQLType.INTEGER, "INT"),
                        t(null, "TINYINT", ColumnSQLType.TINYINT, "TINYINT"),
                        t(null, "CHAR", ColumnSQLType.CHAR, "CHAR({0})"),
                        t(null, "NCHAR", ColumnSQLType.NCHAR, "NCHAR({0})"));
            // Three ORACLE rows share the name NUMBER (integer, float, boolean), so a lookup by
            // name always yields the first, NUMBER({0}) with size 10; the float and boolean rows
            // are reached only through availableNativeTypesForColumnType.
            case ORACLE:
                return List.of(
                        t(I, "NUMBER", ColumnSQLType.NUMBER, "NUMBER({0})", 10, 0),
                        t(F, "NUMBER", ColumnSQLType.NUMBER, "NUMBER"),
                        t(F, "FLOAT", ColumnSQLType.FLOAT, "FLOAT"),
                        t(T, "VARCHAR2", ColumnSQLType.VARCHAR2, "VARCHAR2({0} CHAR)", 200, 0),
                        t(T, "CLOB", ColumnSQLType.CLOB, "CLOB"),
                        t(B, "NUMBER", ColumnSQLType.NUMBER, "NUMBER(1)"),
                        t(D, "DATE", ColumnSQLType.TIMESTAMP, "DATE"),
                        t(D, "TIMESTAMP", ColumnSQLType.TIMESTAMP, "TIMESTAMP"),
                        t(BIN, "BLOB", ColumnSQLType.BLOB, "BLOB"),
                        t(U, "VARCHAR2", ColumnSQLType.VARCHAR2, "VARCHAR2({0} CHAR)", 1000, 0),
                        t(null, "ROWID", ColumnSQLType.ROWID, "ROWID"),
                        t(null, "CHAR", ColumnSQLType.CHAR, "CHAR({0})"),
                        t(null, "NVARCHAR2", ColumnSQLType.NVARCHAR, "NVARCHAR2({0})"));
            // MYSQL offers two boolean rows, BIT before TINYINT(1), and
            // availableNativeTypesForColumnType returns them in that order.
            case MYSQL:
                return List.of(
                        t(I, "INT", ColumnSQLType.INTEGER, "INT"),
                        t(I, "BIGINT", ColumnSQLType.BIGINT, "BIGINT"),
                        t(F, "DOUBLE", ColumnSQLType.DOUBLE, "DOUBLE"),
                        t(F, "DECIMAL", ColumnSQLType.DECIMAL, "DECIMAL({0},{1})", 15, 5),
                        t(T, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 200, 0),
                        t(T, "TEXT", ColumnSQLType.LONGVARCHAR, "TEXT"),
                        t(T, "LONGTEXT", ColumnSQLType.LONGVARCHAR, "LONGTEXT"),
                        t(B, "BIT", ColumnSQLType.BIT, "BIT"),
                        t(B, "TINYINT", ColumnSQLType.TINYINT, "TINYINT(1)"),
                        t(D, "DATETIME", ColumnSQLType.TIMESTAMP, "DATETIME"),
                        t(D, "DATE", ColumnSQLType.DATE, "DATE"),
                        t(BIN, "LONGBLOB", ColumnSQLType.LONGVARBINARY, "LONGBLOB"),
                        t(BIN, "BLOB", ColumnSQLType.LONGVARBINARY, "BLOB"),
                        t(U, "VARCHAR", ColumnSQLType.VARCHAR, "VARCHAR({0})", 1000, 0),
                        t(null, "INT UNSIGNED", ColumnSQLType.INTEGER, "INT UNSIGNED"));
            default:
                // Every DBType constant has a case above, so this is reached only if a constant is
                // added without a table.
                throw new AssertionError(type);
        }
    }

    /**
     * Built by types() on first use and kept for the instance; List.of makes the rows immutable.
     */
    private List<TypeEntry> types;

    private List<TypeEntry> types() {
        if (types == null) {
            types = typeTable(dbType);
        }
        return types;
    }

    @Override
    public DBType getDBType() {
        return dbType;
    }

    @Override
    public String getDBIdentifierQuoteString() {
        return dbIdentifierQuoteString;
    }

    @Override
    public LobHandler getLobHandler() {
        return lobHandler;
    }

    /**
     * Per product: ORACLE 30, POSTGRESQL 63, MYSQL 64; DERBY and SQLSERVER fall to the default of
     * 128.
     */
    @Override
    public int getMaxTableNameLength() {
        switch (dbType) {
            case ORACLE:
                return 30;
            case POSTGRESQL:
                return 63;
            case MYSQL:
                return 64;
            default:
                return 128;
        }
    }

    @Override
    public boolean supportsOperation(DatabaseOperation operation) {
        // Anything not added to the set, by the constructor or a subclass, counts as supported.
        return !unsupportedDatabaseOperations.contains(operation);
    }

    @Override
    public boolean isSupportsSchemas() {
        // MYSQL is the only product reported as having no schemas.
        return dbType != DBType.MYSQL;
    }

    /** Strips the quotes of text and date defaults; others are kept as they are. */
    @Override
    public String prepareDefaultFromDatabaseMetadata(String value, ColumnSQLType colType) {
        if (value == null) {
            return null;
        }
        // Trimmed before the type check, so even the unknown-type branch returns trimmed text.
        value = value.trim();
        if (colType == null) {
            LOG.warning("Unrecognised column type - default value may be incorrect");
            return value;
        }
        // Text and date defaults go through DBUtils.stripQuotes, while a NUMERIC default such as
        // 42 is returned after trimming only.
        if (isTextOrDate(colType)) {
            return DBUtils.stripQuotes(value);
        }
        return value;
    }

    /**
     * Character, national-character, large-text and date/time types count; booleans, numbers and
     * binary types do not.
     */
    private static boolean isTextOrDate(ColumnSQLType t) {
        switch (t) {
            case CHAR:
            case VARCHAR:
            case VARCHAR2:
            case LONGVARCHAR:
            case NCHAR:
            case NVARCHAR:
            case LONGNVARCHAR:
            case CLOB:
            case NCLOB:
            case DATE:
            case TIME:
            case TIMESTAMP:
            case TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }

    /** The entry of the type table with this name, else a type named as supplied. */
    @Override
    public NativeType nativeType(int jdbcType, String suppliedType, int size, int scale) {
        // With no supplied name the ColumnSQLType constant's name for the JDBC type is used;
        // supplied names are uppercased with Locale.ENGLISH so that, for example, int4 becomes
        // INT4 even under a Turkish default locale, where a default-locale uppercase would turn i
        // into a dotted capital.
        String name = suppliedType == null ? ColumnSQLType.forJdbcType(jdbcType).name() : suppliedType.toUpperCase(Locale.ENGLISH);
        for (TypeEntry e : types()) {
            if (e.type.getNativeType().equals(name)) {
                // A match is copied with the caller's size and scale: the POSTGRESQL VARCHAR row
                // asked for with size 50 becomes VARCHAR(50).
                return e.type.resize(size, scale);
            }
        }
        // An unknown name is kept as supplied, with its column type from the JDBC type and the
        // default pattern for that type.
        return new PlatformNativeType(jdbcType, name, size, scale, ColumnSQLType.forJdbcType(jdbcType), null);
    }

    @Override
    public NativeType nativeType(String nativeType) {
        // The name is not checked for null, so a null argument throws NullPointerException here.
        String name = nativeType.toUpperCase(Locale.ENGLISH);
        for (TypeEntry e : types()) {
            if (e.type.getNativeType().equals(name)) {
                // Returned without resizing, so size and scale are the row's defaults, 0 for rows
                // written without them.
                return e.type;
            }
        }
        ColumnSQLType c = ColumnSQLType.findByName(name);
        // A name that neither the table nor ColumnSQLType knows becomes Types.OTHER with column
        // type OTHER and size 0.
        return new PlatformNativeType(c == null ? java.sql.Types.OTHER : c.getJdbcType(), name, 0, 0, c == null ? ColumnSQLType.OTHER : c, null);
    }

    @Override
    public NativeType[] availableNativeTypesForColumnType(String genericType) {
        List<NativeType> result = new ArrayList<>();
        for (TypeEntry e : types()) {
            // The argument is compared with the generic type's getId(), so callers pass that id
            // string, not an enum constant name.
            if (e.generic != null && e.generic.getId().equals(genericType)) {
                result.add(e.type);
            }
        }
        // An empty array when no row has that generic type, including an unknown id.
        return result.toArray(new NativeType[0]);
    }

    /**
     * Numbers are checked and written as they are, booleans as TRUE/FALSE where the database has
     * a boolean type and 1/0 elsewhere, anything else as a quoted string. Null stays null.
     */
    @Override
    public String convertAndWriteVariable(String className, ColumnSQLType colType, String value) {
        if (value == null) {
            return null;
        }
        if (Boolean.class.getName().equals(className)) {
            // true in any letter case, or 1, counts as true; anything else, such as yes, is false.
            boolean b = Boolean.parseBoolean(value.trim()) || "1".equals(value.trim());
            // POSTGRESQL BIT columns also take TRUE/FALSE, while true for a MYSQL BIT column is
            // written as 1.
            if (colType == ColumnSQLType.BOOLEAN || (colType == ColumnSQLType.BIT && dbType == DBType.POSTGRESQL)) {
                return b ? "TRUE" : "FALSE";
            }
            return b ? "1" : "0";
        }
        if (isNumberClass(className)) {
            // BigDecimal rejects non-numeric text with NumberFormatException, and toPlainString
            // avoids exponents: 1E3 is written as 1000.
            return new BigDecimal(value.trim()).toPlainString();
        }
        // Single quotes are doubled, so it's is written as 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    private static boolean isNumberClass(String className) {
        try {
            // The class is resolved by name, so a class that cannot be loaded counts as
            // non-numeric and its value is quoted.
            return Number.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Booleans become 1/0 where the column is not boolean, dates become timestamps; other values
     * are bound as they are.
     */
    @Override
    public Object createBindVariable(String className, ColumnSQLType colType, Object value) {
        // true bound to an INTEGER column becomes 1, while BOOLEAN and BIT columns receive the
        // Boolean itself.
        if (value instanceof Boolean && colType != ColumnSQLType.BOOLEAN && colType != ColumnSQLType.BIT) {
            return ((Boolean) value) ? 1 : 0;
        }
        // Only a plain java.util.Date is converted; java.sql.Date, Time and Timestamp are already
        // JDBC types and pass through.
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
                && !(value instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    /**
     * The four cartridge methods report none in this class: false, false, null and null.
     */
    @Override
    public boolean isCartridgeInstalled() {
        return false;
    }

    @Override
    public boolean isCartridgeRunning() {
        return false;
    }

    @Override
    public String getCartridgeOwner() {
        return null;
    }

    @Override
    public String getJChemCartServerJChemVersion() {
        return null;
    }
}
