/*
 * Base of the database platforms. It wraps one data source in a JdbcTemplate and a transaction
 * manager, and reads schemas, tables, columns, indexes, constraints and sequences through JDBC
 * DatabaseMetaData. It also builds the standard SQL text for DDL, DML and the program's metadata
 * and user tables. create picks the concrete subclass from factories registered in the default
 * Lookup. The database info and connection schema are read once, lazily, and many SQL builders
 * depend on getDBInfo for the database type, so those builders open a connection on first use.
 */
package com.im.commons.db;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.impl.DBColInfoReader;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.sql.DataSource;
import org.openide.util.Lookup;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Platform over a {@link BaseDataSource}, reading what the database holds from the JDBC metadata
 * and building standard SQL. Subclasses supply their database info and the SQL their product
 * writes differently.
 */
public abstract class AbstractDatabasePlatform implements DatabasePlatformX {

    private static final Logger LOG = Logger.getLogger(AbstractDatabasePlatform.class.getName());

    /** Name of the chemistry toolkit's property tables. */
    private static final String PROPERTY_TABLE_NAME = "JCHEMPROPERTIES";

    private final BaseDataSource dataSource;
    private final JdbcTemplate jdbcTemplate;
    private final DataSourceTransactionManager transactionManager;
    /**
     * Written together with connectionSchema under the lock in getDBInfo; volatile so other
     * threads see both after the unlocked check.
     */
    private volatile DBDatabaseInfo dbInfo;
    private volatile String connectionSchema;
    /**
     * Keyed by schema-qualified table name. Entries are added only by buildConstraintInfosImpl
     * with useCache, and never removed.
     */
    private final Map<String, List<DBConstraintInfo>> constraintCache = new ConcurrentHashMap<>();

    protected AbstractDatabasePlatform(BaseDataSource dataSource) {
        // A null data source fails here with NullPointerException naming dataSource, not later at
        // first use.
        this.dataSource = Preconditions.checkNotNull(dataSource, "dataSource");
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.transactionManager = new DataSourceTransactionManager(dataSource);
    }

    /**
     * The platform of the data source, from the first registered {@link DatabasePlatformFactory}
     * that supports its driver and URL. The database is first reached when the platform is used.
     *
     * @throws InitializationException when no factory supports the data source
     */
    public static DatabasePlatform create(BaseDataSource dataSource) throws InitializationException {
        String driver = dataSource.getDriverClassName();
        String url = dataSource.getUrl();
        // Factories are tried in lookup order, and the first whose supports accepts driver and URL
        // wins. A null driver or URL skips every factory and ends in the exception.
        for (DatabasePlatformFactory f : Lookup.getDefault().lookupAll(DatabasePlatformFactory.class)) {
            if (driver != null && url != null && f.supports(driver, url)) {
                return f.create(dataSource);
            }
        }
        throw new InitializationException("No database platform supports driver " + driver + " and URL " + url);
    }

    /** The database info, given the database's identifier quote string. */
    protected abstract DBDatabaseInfo createDatabaseInfo(String dbIdentifierQuoteString);

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    @Override
    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    @Override
    public DBDatabaseInfo getDBInfo() {
        // Double-checked: the first caller opens one connection to read its schema and the quote
        // string, and later calls return the cached info without locking.
        if (dbInfo == null) {
            synchronized (this) {
                if (dbInfo == null) {
                    String quote = jdbcTemplate.execute((ConnectionCallback<String>) con -> {
                        // Written before dbInfo, so once a reader sees dbInfo non-null,
                        // connectionSchema is already filled.
                        connectionSchema = con.getSchema();
                        return con.getMetaData().getIdentifierQuoteString();
                    });
                    dbInfo = createDatabaseInfo(quote);
                }
            }
        }
        return dbInfo;
    }

    /** Runs a metadata reading; its SQL errors are translated. */
    private <T> T withMetaData(final MetaDataCallback<T> callback) {
        // The JdbcTemplate obtains and releases the connection around the callback, so every
        // result set must be closed inside it.
        return jdbcTemplate.execute((ConnectionCallback<T>) con -> callback.read(con.getMetaData()));
    }

    private interface MetaDataCallback<T> {

        T read(DatabaseMetaData md) throws SQLException;
    }

    // ---- what the database holds

    @Override
    public String getDefaultSchemaName() {
        // A default schema configured on the data source wins. Otherwise the schema of a live
        // connection is used, which getDBInfo records on its first call; it is called here only
        // for that effect.
        if (!Strings.isNullOrEmpty(dataSource.getDefaultSchema())) {
            return dataSource.getDefaultSchema();
        }
        getDBInfo();
        return connectionSchema;
    }

    @Override
    public List<String> getSchemaNames() {
        // All schemas the driver reports, in the driver's order, whether or not they hold tables.
        return withMetaData(md -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = md.getSchemas()) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_SCHEM"));
                }
            }
            return names;
        });
    }

    @Override
    public List<String> getUsedSchemas() {
        return withMetaData(md -> {
            Set<String> names = new TreeSet<>();
            // Only schemas holding at least one table or view. The TreeSet drops duplicates and
            // sorts the names, and a null schema column is skipped.
            try (ResultSet rs = md.getTables(catalog(md, null), null, "%", new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    String s = rs.getString("TABLE_SCHEM");
                    if (s != null) {
                        names.add(s);
                    }
                }
            }
            return new ArrayList<>(names);
        });
    }

    @Override
    public String[] getTableNames(String dbSchemaName) {
        return readTableNames(dbSchemaName, "TABLE");
    }

    @Override
    public String[] getViewNames(String dbSchemaName) {
        return readTableNames(dbSchemaName, "VIEW");
    }

    private String[] readTableNames(final String dbSchemaName, final String type) {
        return withMetaData(md -> {
            List<String> names = new ArrayList<>();
            // The schema name goes through storedName so that an unquoted name given in the other
            // case still matches; the table pattern % takes every table of that type.
            try (ResultSet rs = md.getTables(catalog(md, dbSchemaName), storedName(md, dbSchemaName), "%", new String[]{type})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            return names.toArray(new String[0]);
        });
    }

    @Override
    public Set<String> getJChemPropertyTableNames() {
        return withMetaData(md -> {
            Set<String> tables = new TreeSet<>();
            // Searches every schema; readPropertyTables decides which names to keep, so a subclass
            // can store qualified names through readPropertyTablesWithSchema instead.
            try (ResultSet rs = md.getTables(catalog(md, null), null, "%", new String[]{"TABLE"})) {
                readPropertyTables(tables, rs);
            }
            return tables;
        });
    }

    /** Adds the names of the property tables among the tables of the result set. */
    protected void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException {
        while (rs.next()) {
            String name = rs.getString("TABLE_NAME");
            // Matched ignoring case, but added with the case the database reports.
            if (PROPERTY_TABLE_NAME.equalsIgnoreCase(name)) {
                tables.add(name);
            }
        }
    }

    /** As {@link #readPropertyTables}, the names qualified by their schema. */
    protected final void readPropertyTablesWithSchema(Set<String> tables, ResultSet rs) throws SQLException {
        while (rs.next()) {
            String name = rs.getString("TABLE_NAME");
            if (PROPERTY_TABLE_NAME.equalsIgnoreCase(name)) {
                // Each name is qualified with the schema the result set reports for it, so equally
                // named tables of different schemas stay apart.
                tables.add(SchemaQualifiedName.schemaPlusTable(rs.getString("TABLE_SCHEM"), name));
            }
        }
    }

    @Override
    public DBTableInfo buildTableInfo(String dbSchemaName, String tableName, DBTableInfo.Type type, DFFeedback feedback) {
        DBTableInfo.Type t = type;
        // A null type is resolved by looking for the name among the schema's views, ignoring case;
        // anything not found there is taken as a table.
        if (t == null) {
            t = Utils.containsIgnoreCase(getViewNames(dbSchemaName), tableName) ? DBTableInfo.Type.VIEW : DBTableInfo.Type.TABLE;
        }
        List<DBColInfo> cols = buildColumnInfosForTable(dbSchemaName, tableName);
        // Views get no indexes or constraints, and so no primary key below.
        List<DBIndexInfo> indexes = t == DBTableInfo.Type.TABLE ? buildIndexInfosForTable(dbSchemaName, tableName) : Collections.<DBIndexInfo>emptyList();
        List<DBConstraintInfo> constraints = t == DBTableInfo.Type.TABLE
                ? buildConstraintInfosForTable(dbSchemaName, tableName, cols, false) : Collections.<DBConstraintInfo>emptyList();
        List<String> pk = new ArrayList<>();
        String pkName = null;
        // Key columns and name come from the PRIMARY_KEY constraint, read without the cache.
        // Without one, pk stays empty and pkName null.
        for (DBConstraintInfo c : constraints) {
            if (c.getType() == DBConstraintInfo.Type.PRIMARY_KEY) {
                pk.addAll(c.getColumns());
                pkName = c.getName();
            }
        }
        return DBTableInfoImpl.forTable(null, dbSchemaName, tableName, t, null, cols, indexes, constraints, pk, pkName);
    }

    @Override
    public Map<String, DBTableInfo> buildTableInfosEager(String dbSchemaName, DFFeedback feedback) {
        // Keys compare ignoring case, so a later put whose key differs only in case replaces the
        // earlier entry, and views are put after tables.
        Map<String, DBTableInfo> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // inline views have no database object
        for (DBTableInfo.Type type : new DBTableInfo.Type[]{DBTableInfo.Type.TABLE, DBTableInfo.Type.VIEW}) {
            // The known type is passed on, so buildTableInfo need not read the view names again
            // for each table.
            String[] names = type == DBTableInfo.Type.TABLE ? getTableNames(dbSchemaName) : getViewNames(dbSchemaName);
            for (String name : names) {
                // One progress message per table or view, sent before it is read.
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, name, null);
                result.put(SchemaQualifiedName.schemaPlusTable(dbSchemaName, name), buildTableInfo(dbSchemaName, name, type, feedback));
            }
        }
        return result;
    }

    /** Columns of the table, its name matched ignoring case. */
    @Override
    public List<DBColInfo> buildColumnInfosForTable(String dbSchemaName, String tableName) {
        // The result may hold entries for more than one table. The first key equal to the name
        // ignoring case wins, and no match gives a new empty mutable list.
        for (Map.Entry<String, List<DBColInfo>> e : buildColumnInfos(dbSchemaName, tableName, null).entrySet()) {
            if (e.getKey().equalsIgnoreCase(tableName)) {
                return e.getValue();
            }
        }
        return new ArrayList<>();
    }

    /** The catalog that the tables of the schema are read in: none, where schemas are no catalogs. */
    public String catalog(DatabaseMetaData md, String dbSchemaName) throws SQLException {
        // A null catalog means the JDBC metadata calls do not narrow the search by catalog at all.
        return null;
    }

    /**
     * The name as the database stores unquoted names: an all upper case name in lower case where
     * the database stores lower case, and the other way round. Mixed case and null stay as they are.
     */
    public static String storedName(DatabaseMetaData md, String name) throws SQLException {
        if (name == null) {
            return null;
        }
        // Example: where the database stores lower case, APP becomes app and App stays. Where it
        // stores upper case, app becomes APP. Locale.ENGLISH keeps the result independent of the
        // default locale.
        if (md.storesLowerCaseIdentifiers() && name.equals(name.toUpperCase(Locale.ENGLISH))) {
            return name.toLowerCase(Locale.ENGLISH);
        }
        if (md.storesUpperCaseIdentifiers() && name.equals(name.toLowerCase(Locale.ENGLISH))) {
            return name.toUpperCase(Locale.ENGLISH);
        }
        return name;
    }

    @Override
    public Map<String, List<DBColInfo>> buildColumnInfos(String dbSchemaName, String tableName, String columnName) {
        // Delegates so that subclasses can override the reading in doBuildColumnInfosImpl while
        // callers keep this entry point.
        return doBuildColumnInfosImpl(dbSchemaName, tableName, columnName);
    }

    /** Reads the column infos from the JDBC metadata. */
    protected Map<String, List<DBColInfo>> doBuildColumnInfosImpl(String dbSchemaName, String tableName, String columnName) {
        try {
            // A new reader on each call, given this platform, its template and the database info,
            // which is read first if not yet known.
            return new DBColInfoReader(this, getJdbcTemplate(), getDBInfo()).build(dbSchemaName, tableName, columnName);
        } catch (SQLException ex) {
            // The SQLException is translated with the template's exception translator and thrown
            // unchecked, like the errors of withMetaData.
            throw DBUtils.translate(getJdbcTemplate().getExceptionTranslator(), "Building column info", null, ex);
        }
    }

    @Override
    public List<DBIndexInfo> buildIndexInfosForTable(final String dbSchemaName, final String tableName) {
        return withMetaData(md -> {
            Map<String, Boolean> unique = new LinkedHashMap<>();
            Map<String, String> types = new LinkedHashMap<>();
            Map<String, TreeMap<Integer, DBIndexInfo.Column>> columns = new LinkedHashMap<>();
            // unique false and approximate false: every index, with exact rather than approximate
            // statistics.
            try (ResultSet rs = md.getIndexInfo(catalog(md, dbSchemaName), storedName(md, dbSchemaName), storedName(md, tableName), false, false)) {
                while (rs.next()) {
                    String name = rs.getString("INDEX_NAME");
                    // Statistic rows and rows without an index name describe no index and are
                    // skipped.
                    if (name == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                        continue;
                    }
                    // There is one row per index column, so uniqueness and type of an index are
                    // taken from its last row.
                    unique.put(name, !rs.getBoolean("NON_UNIQUE"));
                    types.put(name, indexType(rs.getShort("TYPE")));
                    // Columns are keyed by ORDINAL_POSITION in a TreeMap, so they come out in
                    // position order whatever the row order. A column is ascending unless
                    // ASC_OR_DESC is D, so a null sort order counts as ascending.
                    columns.computeIfAbsent(name, k -> new TreeMap<>()).put((int) rs.getShort("ORDINAL_POSITION"),
                            new DBIndexInfo.Column(rs.getString("COLUMN_NAME"), !"D".equals(rs.getString("ASC_OR_DESC"))));
                }
            }
            // Indexes come out in the order their first row appeared, as all three maps are
            // linked.
            List<DBIndexInfo> result = new ArrayList<>();
            for (Map.Entry<String, TreeMap<Integer, DBIndexInfo.Column>> e : columns.entrySet()) {
                result.add(new DBIndexInfo(e.getKey(), unique.get(e.getKey()), types.get(e.getKey()), null,
                        e.getValue().values().toArray(new DBIndexInfo.Column[0])));
            }
            return result;
        });
    }

    private static String indexType(short type) {
        // tableIndexOther and any unknown code map to NORMAL.
        switch (type) {
            case DatabaseMetaData.tableIndexClustered:
                return "CLUSTERED";
            case DatabaseMetaData.tableIndexHashed:
                return "HASHED";
            default:
                return "NORMAL";
        }
    }

    @Override
    public List<DBConstraintInfo> buildConstraintInfosForTable(String dbSchemaName, String tableName, List<DBColInfo> cols, boolean useCache) {
        return buildConstraintInfosImpl(dbSchemaName, tableName, cols, useCache);
    }

    /**
     * The primary key, unique indexes and foreign keys of the table, from the JDBC metadata. With
     * useCache, a table's constraints are read once.
     */
    protected List<DBConstraintInfo> buildConstraintInfosImpl(final String dbSchemaName, final String tableName, List<DBColInfo> cols, boolean useCache) {
        // The cache key is the schema-qualified table name.
        String key = SchemaQualifiedName.schemaPlusTable(dbSchemaName, tableName);
        if (useCache) {
            List<DBConstraintInfo> cached = constraintCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        List<DBConstraintInfo> result = withMetaData(md -> {
            List<DBConstraintInfo> list = new ArrayList<>();
            TreeMap<Integer, String> pkCols = new TreeMap<>();
            String pkName = null;
            // Key columns are ordered by KEY_SEQ: for a key over B then A, with KEY_SEQ 1 for B, B
            // stays first.
            try (ResultSet rs = md.getPrimaryKeys(catalog(md, dbSchemaName), storedName(md, dbSchemaName), storedName(md, tableName))) {
                while (rs.next()) {
                    pkCols.put((int) rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    pkName = rs.getString("PK_NAME");
                }
            }
            // A table without a primary key gets no PRIMARY_KEY entry.
            if (!pkCols.isEmpty()) {
                list.add(new DBConstraintInfo(pkName, DBConstraintInfo.Type.PRIMARY_KEY, new ArrayList<>(pkCols.values()), null, null));
            }
            Map<String, List<String>> fkCols = new LinkedHashMap<>();
            Map<String, List<String>> fkRefCols = new LinkedHashMap<>();
            Map<String, String> fkRefTable = new LinkedHashMap<>();
            // Imported keys are this table's foreign keys, grouped by FK_NAME. Each row adds one
            // column pair, so equal list positions pair a local column with the column it
            // references.
            try (ResultSet rs = md.getImportedKeys(catalog(md, dbSchemaName), storedName(md, dbSchemaName), storedName(md, tableName))) {
                while (rs.next()) {
                    String name = rs.getString("FK_NAME");
                    fkCols.computeIfAbsent(name, k -> new ArrayList<>()).add(rs.getString("FKCOLUMN_NAME"));
                    fkRefCols.computeIfAbsent(name, k -> new ArrayList<>()).add(rs.getString("PKCOLUMN_NAME"));
                    // The referenced table is qualified with its own schema, which may differ from
                    // this table's.
                    fkRefTable.put(name, SchemaQualifiedName.schemaPlusTable(rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME")));
                }
            }
            for (Map.Entry<String, List<String>> e : fkCols.entrySet()) {
                list.add(new DBConstraintInfo(e.getKey(), DBConstraintInfo.Type.FOREIGN_KEY, e.getValue(),
                        fkRefTable.get(e.getKey()), fkRefCols.get(e.getKey())));
            }
            return list;
        });
        // Unique indexes are added as UNIQUE constraints, except one whose columns equal the
        // primary key's, which would only repeat the key. Index infos are read again here, without
        // a cache.
        for (DBIndexInfo index : buildIndexInfosForTable(dbSchemaName, tableName)) {
            if (index.isUnique() && !isPrimaryKeyIndex(result, index)) {
                List<String> names = new ArrayList<>();
                for (DBIndexInfo.Column c : index.getColumns()) {
                    names.add(c.getColumnName());
                }
                result.add(new DBConstraintInfo(index.getName(), DBConstraintInfo.Type.UNIQUE, names, null, null));
            }
        }
        // The cached list is the same object later cached calls return.
        if (useCache) {
            constraintCache.put(key, result);
        }
        return result;
    }

    private static boolean isPrimaryKeyIndex(List<DBConstraintInfo> constraints, DBIndexInfo index) {
        for (DBConstraintInfo c : constraints) {
            if (c.getType() == DBConstraintInfo.Type.PRIMARY_KEY) {
                // Compared as ordered lists, so an index over the key columns in another order
                // counts as a separate UNIQUE constraint; only the first PRIMARY_KEY constraint is
                // compared.
                List<String> names = new ArrayList<>();
                for (DBIndexInfo.Column col : index.getColumns()) {
                    names.add(col.getColumnName());
                }
                return names.equals(c.getColumns());
            }
        }
        return false;
    }

    @Override
    public List<DBSequenceInfo> buildSequenceInfo(String dbSchemaName) {
        List<DBSequenceInfo> result = new ArrayList<>();
        String sql = sqlSelectSequenceNames();
        // Empty when the subclass gives no sequence query or the database info does not support
        // sequences.
        if (sql == null || !getDBInfo().supportsOperation(DBDatabaseInfo.DatabaseOperation.SEQUENCES)) {
            return result;
        }
        // The schema name is converted to its stored case first, because the query compares it as
        // a plain parameter value.
        String schema = getJdbcTemplate().execute((ConnectionCallback<String>) con -> storedName(con.getMetaData(), dbSchemaName));
        for (Map<String, Object> row : getJdbcTemplate().queryForList(sql, schema)) {
            // Columns are read by position, first the schema and then the name, so
            // sqlSelectSequenceNames must select them in that order; queryForList rows keep the
            // select order.
            Object[] values = row.values().toArray();
            result.add(new DBSequenceInfo(SchemaQualifiedName.schemaPlusTable((String) values[0], (String) values[1])));
        }
        return result;
    }

    /**
     * Query of the schema and name of the sequences of the schema given as its one parameter;
     * null where the database has no sequences.
     */
    protected String sqlSelectSequenceNames() {
        return null;
    }

    // ---- DDL

    /** Runs the statements of the text one by one, split at semicolons outside quotes. */
    @Override
    public void executeDDL(String sql, boolean log) {
        // Statements run in text order, and an exception from one stops those after it.
        for (String statement : splitStatements(sql)) {
            if (log) {
                LOG.log(Level.INFO, "Executing DDL: {0}", statement);
            }
            getJdbcTemplate().execute(statement);
        }
    }

    /** The non-blank statements of the text, split at semicolons outside quotes. */
    static List<String> splitStatements(String sql) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            // Every apostrophe toggles the quoted state, so a doubled '' inside a literal toggles
            // twice and stays quoted. Example: INSERT INTO T VALUES ('a;b'); DROP TABLE T gives
            // two statements.
            if (c == '\'') {
                quoted = !quoted;
            }
            // The separating semicolon itself is dropped.
            if (c == ';' && !quoted) {
                addStatement(result, current);
            } else {
                current.append(c);
            }
        }
        // The text after the last semicolon becomes the final statement; empty pieces, as from a
        // trailing semicolon or ;;, are skipped.
        addStatement(result, current);
        return result;
    }

    private static void addStatement(List<String> result, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            result.add(statement);
        }
        current.setLength(0);
    }

    @Override
    public String sqlDropTable(String schemaPlusTable) {
        return "DROP TABLE " + schemaPlusTable;
    }

    @Override
    public String sqlDropSequence(String schemaPlusSequence) {
        // Null, not SQL, when the database has no sequences, and callers must check for it.
        if (!getDBInfo().supportsOperation(DBDatabaseInfo.DatabaseOperation.SEQUENCES)) {
            return null;
        }
        return "DROP SEQUENCE " + schemaPlusSequence;
    }

    @Override
    public String sqlDropForeignKey(String schemaPlusTable, String foreignKeyName) {
        return "ALTER TABLE " + schemaPlusTable + " DROP CONSTRAINT " + foreignKeyName;
    }

    @Override
    public String sqlAddColumn(String schemaPlusTable, String colName, String colClass, String nativeType, String columnDefinition,
            String defaultValue, boolean isNotNull) {
        StringBuilder buf = new StringBuilder("ALTER TABLE ");
        // columnDefinition carries the column type; colClass and nativeType serve only to write
        // the default as a literal.
        buf.append(schemaPlusTable).append(" ADD ").append(colName).append(' ').append(columnDefinition);
        if (defaultValue != null) {
            // The database info converts the default into a literal for the column's Java class
            // and the SQL type that nativeType names.
            buf.append(" DEFAULT ").append(getDBInfo().convertAndWriteVariable(colClass,
                    DBDatabaseInfo.ColumnSQLType.findByName(nativeType), defaultValue));
        }
        if (isNotNull) {
            buf.append(" NOT NULL");
        }
        return buf.toString();
    }

    @Override
    public String sqlAlterColumnDefault(SchemaQualifiedName schemaPlusTable, String columnName, Class colClass, String nativeType,
            String columnDefinition, String defaultValue, boolean required) {
        // This overload converts the default to SQL text before delegating, while the string
        // overload takes it already written.
        String def = getDBInfo().convertAndWriteVariable(colClass.getName(), DBDatabaseInfo.ColumnSQLType.findByName(nativeType), defaultValue);
        return sqlAlterColumnDefault(schemaPlusTable.toString(), columnName, nativeType, columnDefinition, def, required);
    }

    @Override
    public String sqlAlterColumnDefault(String schemaPlusTable, String columnName, String nativeType, String columnDefinition,
            String defaultValue, boolean required) {
        StringBuilder buf = new StringBuilder("ALTER TABLE ");
        buf.append(schemaPlusTable).append(" ALTER COLUMN ").append(columnName);
        // A null default drops the column's default instead of setting one.
        if (defaultValue != null) {
            buf.append(" SET DEFAULT ").append(defaultValue);
        } else {
            buf.append(" DROP DEFAULT");
        }
        return buf.toString();
    }

    @Override
    public String sqlAlterColumnRequired(String schemaPlusTable, String columnName, String nativeType, String columnDefinition,
            String defaultValue, boolean required) {
        return "ALTER TABLE " + schemaPlusTable + " ALTER COLUMN " + columnName + (required ? " SET NOT NULL" : " DROP NOT NULL");
    }

    @Override
    public String sqlAddIndex(String indexName, String indexType, String schemaPlusTable, String[] columns, boolean[] asc) {
        // At least one column is needed. asc may be null, which makes every column ascending;
        // otherwise it needs one entry per column.
        Preconditions.checkArgument(columns.length > 0, "no columns");
        StringBuilder buf = new StringBuilder("CREATE ");
        // Only UNIQUE adds a keyword; any other index type gives a plain index.
        if ("UNIQUE".equalsIgnoreCase(indexType)) {
            buf.append("UNIQUE ");
        }
        buf.append("INDEX ").append(indexName).append(" ON ").append(schemaPlusTable).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            // Example: columns A, B with asc true, false give (A ASC, B DESC).
            buf.append(columns[i]).append(asc == null || asc[i] ? " ASC" : " DESC");
        }
        return buf.append(')').toString();
    }

    /** An index name without schema gets the table's schema, as indexes live in their table's schema. */
    @Override
    public String sqlDropIndex(String schemaPlusTable, String indexName) {
        // An index name that already carries a schema keeps it. Otherwise it takes the table's
        // schema, so dropping IX on a table of schema S drops IX in S.
        String[] index = SchemaQualifiedName.splitSchemaFromTable(indexName);
        String schema = index[0] != null ? index[0] : SchemaQualifiedName.splitSchemaFromTable(schemaPlusTable)[0];
        return "DROP INDEX " + SchemaQualifiedName.schemaPlusTable(schema, index[1]);
    }

    @Override
    public String sqlRebuildIndex(String schemaPlusTable, String indexName) {
        return "ALTER INDEX " + indexName + " REBUILD";
    }

    // ---- DML

    @Override
    public String sqlInsertRowDefaults(SchemaQualifiedName schemaPlusTable, String[] idColumnNames) {
        // Without id columns every column takes its default; otherwise the id columns are listed,
        // each with DEFAULT, e.g. (ID) VALUES (DEFAULT).
        if (idColumnNames == null || idColumnNames.length == 0) {
            return "INSERT INTO " + schemaPlusTable + " DEFAULT VALUES";
        }
        String[] defaults = new String[idColumnNames.length];
        java.util.Arrays.fill(defaults, "DEFAULT");
        return "INSERT INTO " + schemaPlusTable + " (" + DBUtils.join(idColumnNames, ", ") + ") VALUES ("
                + DBUtils.join(defaults, ", ") + ")";
    }

    @Override
    public String sqlUpdateRow(SchemaQualifiedName schemaPlusTable, String setClause, String whereClause) {
        // A null or empty where clause omits WHERE, so the update affects every row.
        return "UPDATE " + schemaPlusTable + " SET " + setClause + (Strings.isNullOrEmpty(whereClause) ? "" : " WHERE " + whereClause);
    }

    @Override
    public String sqlDeleteRow(String schemaPlusTable, String whereClause) {
        // As in sqlUpdateRow, a null or empty where clause deletes every row.
        return "DELETE FROM " + schemaPlusTable + (Strings.isNullOrEmpty(whereClause) ? "" : " WHERE " + whereClause);
    }

    @Override
    public String sqlNow() {
        return "CURRENT_TIMESTAMP";
    }

    @Override
    public String getInClause(int count) {
        // count 3 gives IN (?, ?, ?); zero or a negative count is rejected.
        Preconditions.checkArgument(count > 0, "count");
        StringBuilder buf = new StringBuilder("IN (");
        for (int i = 0; i < count; i++) {
            buf.append(i == 0 ? "?" : ", ?");
        }
        return buf.append(')').toString();
    }

    // ---- the program's metadata tables

    @Override
    public String typeClob() {
        // Large text type per database; CLOB for every database without a case of its own here.
        switch (getDBInfo().getDBType()) {
            case POSTGRESQL:
                return "TEXT";
            case SQLSERVER:
                return "VARCHAR(MAX)";
            case MYSQL:
                return "LONGTEXT";
            default:
                return "CLOB";
        }
    }

    /** Column type of text up to this length. */
    protected String typeVarchar(int length) {
        // Oracle uses VARCHAR2, so typeVarchar(32) is VARCHAR2(32) there and VARCHAR(32)
        // elsewhere.
        return (getDBInfo().getDBType() == DBType.ORACLE ? "VARCHAR2(" : "VARCHAR(") + length + ")";
    }

    /** Column type of date and time. */
    protected String typeTimestamp() {
        DBType t = getDBInfo().getDBType();
        // SQL Server and MySQL use DATETIME; every other database uses TIMESTAMP.
        return t == DBType.SQLSERVER || t == DBType.MYSQL ? "DATETIME" : "TIMESTAMP";
    }

    /**
     * Column type of a flag: BOOLEAN where the database reports it as a boolean or bit, a small
     * number where booleans bind to numbers (Derby), else text wide enough for {@code true}.
     */
    protected String typeFlag() {
        switch (getDBInfo().getDBType()) {
            case POSTGRESQL:
                return "BOOLEAN";
            case DERBY:
                return "SMALLINT";
            default:
                return getDBInfo().supportsOperation(DBDatabaseInfo.DatabaseOperation.BOOLEAN_COLUMN_TYPE) ? "BOOLEAN" : "CHAR(5)";
        }
    }

    /** An integer column whose values the database generates. */
    protected String typeIdentity() {
        switch (getDBInfo().getDBType()) {
            case SQLSERVER:
                return "INTEGER IDENTITY(1,1)";
            case MYSQL:
                return "INTEGER AUTO_INCREMENT";
            default:
                // The standard SQL identity clause for every database without its own syntax here.
                return "INTEGER GENERATED BY DEFAULT AS IDENTITY";
        }
    }

    /** Ids of schemas, items and custom items: 32 hex digits. */
    private String id() {
        return typeVarchar(32);
    }

    /**
     * Names and user names: up to 255 characters.
     */
    private String name() {
        return typeVarchar(255);
    }

    /**
     * Generic types, info types and privileges: up to 100 characters.
     */
    private String type() {
        return typeVarchar(100);
    }

    /**
     * Descriptions and other free text: up to 4000 characters.
     */
    private String text() {
        return typeVarchar(4000);
    }

    @Override
    public List<String> getMetaTableNamesSorted() {
        // The metadata tables in a fixed order; List.of makes the list unmodifiable.
        return List.of("IJC_SCHEMA", "IJC_CUSTOM_ITEMS", "IJC_CUSTOM_ITEMS_SHARING", "IJC_ITEM_USER", "IJC_USER",
                "IJC_ITEM_INFO", "IJC_SECURITY_INFO", "IJC_AUTHORITIES", "IJC_SCHEMA_AUTHORITIES", "IJC_SECURITY_USERS",
                "IJC_SECURITY_AUTHORITIES", "IJC_CONNECT_STRUCTURES", "IJC_CONNECT_ITEMS", "IJC_API_KEYS", "IJC_VIEWS");
    }

    @Override
    public String sqlCreateIJCSchemaTable() {
        // Items are keyed by schema and item id. ITEM_INDEX orders the items, see
        // sqlSelectFromIjcSchema and sqlSchemaMetaDataNextIndex.
        return "CREATE TABLE IJC_SCHEMA (SCHEMA_ID " + id() + " NOT NULL, ITEM_ID " + id() + " NOT NULL, PARENT_ID " + id()
                + ", DESCRIPTION " + text() + ", GENERIC_TYPE " + type() + " NOT NULL, ITEM_INDEX INTEGER, IMPL_TYPE "
                + typeVarchar(500) + ", ITEM_VALUE " + typeClob() + ", PRIMARY KEY (SCHEMA_ID, ITEM_ID))";
    }

    @Override
    public String sqlCreateIJCUserTable() {
        // One row per schema and user name; LOGIN_COUNT starts at 0. The validator test drops this
        // column to make its metadata table check fail.
        return "CREATE TABLE IJC_USER (SCHEMA_ID " + id() + " NOT NULL, USERNAME " + name() + " NOT NULL, LOGIN_TIME "
                + typeTimestamp() + ", LOGIN_COUNT INTEGER DEFAULT 0, PRIMARY KEY (SCHEMA_ID, USERNAME))";
    }

    @Override
    public String sqlCreateIJCGenericsTableV512() {
        // One custom item per schema and ID; DATA is the large text column that sqlDataColumn
        // names.
        return "CREATE TABLE IJC_CUSTOM_ITEMS (SCHEMA_ID " + id() + " NOT NULL, ID " + id() + " NOT NULL, ITEM_ID " + id()
                + ", NAME " + typeVarchar(500) + ", DESCRIPTION " + text() + ", GENERIC_TYPE " + type() + " NOT NULL,"
                + " ITEM_INDEX INTEGER, USERNAME " + name() + ", TYPE " + typeVarchar(500) + ", DATA " + typeClob()
                + ", CREATED_BY " + name() + ", CREATED_ON " + typeTimestamp() + ", LAST_CHANGED_BY " + name()
                + ", LAST_CHANGED_ON " + typeTimestamp() + ", SHARING INTEGER, PRIMARY KEY (SCHEMA_ID, ID))";
    }

    @Override
    public String sqlCreateIJCGenericsSharingTable() {
        // One row per custom item, authority and privilege, which is what sqlDeleteSharing and
        // sqlInsertSharing work on.
        return "CREATE TABLE IJC_CUSTOM_ITEMS_SHARING (SCHEMA_ID " + id() + " NOT NULL, CUSTOM_ITEM_ID " + id() + " NOT NULL,"
                + " AUTHORITY " + name() + " NOT NULL, PRIV " + type() + " NOT NULL,"
                + " PRIMARY KEY (SCHEMA_ID, CUSTOM_ITEM_ID, AUTHORITY, PRIV))";
    }

    @Override
    public String sqlCreateIJCItemUserTable() {
        return "CREATE TABLE IJC_ITEM_USER (SCHEMA_ID " + id() + " NOT NULL, ITEM_ID " + id() + " NOT NULL, TYPE " + type()
                + " NOT NULL, USERNAME " + name() + " NOT NULL, INFO " + typeClob() + ", CREATION_TIME " + typeTimestamp()
                + ", PRIMARY KEY (SCHEMA_ID, ITEM_ID, TYPE, USERNAME))";
    }

    /**
     * IJC_ITEM_INFO and IJC_SECURITY_INFO share this layout: one value per schema, item and info
     * type, plus four extra text columns that selectInfo reads.
     */
    private String infoTable(String table) {
        return "CREATE TABLE " + table + " (SCHEMA_ID " + id() + " NOT NULL, ITEM_ID " + id() + " NOT NULL, INFO_TYPE " + type()
                + " NOT NULL, INFO_VALUE " + typeClob() + ", EXTRA_1 " + text() + ", EXTRA_2 " + text() + ", EXTRA_3 " + text()
                + ", EXTRA_4 " + text() + ", PRIMARY KEY (SCHEMA_ID, ITEM_ID, INFO_TYPE))";
    }

    @Override
    public String sqlCreateIJCItemInfoTable() {
        return infoTable("IJC_ITEM_INFO");
    }

    @Override
    public String sqlCreateIJCSecurityInfoTable() {
        return infoTable("IJC_SECURITY_INFO");
    }

    @Override
    public String sqlCreateIJCConnectStructureMappingTable() {
        return "CREATE TABLE IJC_CONNECT_STRUCTURES (ID " + id() + " NOT NULL, STRUCTURE_HASH " + name() + ", STRUCTURE "
                + typeClob() + ", PRIMARY KEY (ID))";
    }

    @Override
    public String sqlCreateIJCConnectCustomItemsTable() {
        return "CREATE TABLE IJC_CONNECT_ITEMS (ID " + id() + " NOT NULL, USERNAME " + name() + ", TYPE " + type() + ", DATA "
                + typeClob() + ", PRIMARY KEY (ID))";
    }

    @Override
    public String sqlCreateIJCApiKeysTable() {
        return "CREATE TABLE IJC_API_KEYS (ID " + id() + " NOT NULL, SCHEMA_ID " + id() + ", USERNAME " + name() + ", VALUE "
                + name() + " NOT NULL, CREATED_ON " + typeTimestamp() + ", LAST_USED_ON " + typeTimestamp() + ", EXPIRES_ON "
                + typeTimestamp() + ", COMMENT_TEXT " + text() + ", ROLES " + text() + ", PRIMARY KEY (ID))";
    }

    @Override
    public String sqlCreateIJCAuthoritiesTable() {
        return "CREATE TABLE IJC_AUTHORITIES (AUTHORITY " + name() + " NOT NULL, DESCRIPTION " + text()
                + ", RANK INTEGER, PRIMARY KEY (AUTHORITY))";
    }

    @Override
    public String sqlCreateIJCSchemaAuthoritiesTable() {
        return "CREATE TABLE IJC_SCHEMA_AUTHORITIES (SCHEMA_ID " + id() + " NOT NULL, ITEM_ID " + id() + " NOT NULL, PROPERTY "
                + type() + " NOT NULL, AUTHORITY " + name() + " NOT NULL, PRIMARY KEY (SCHEMA_ID, ITEM_ID, PROPERTY, AUTHORITY))";
    }

    @Override
    public String sqlCreateIJCSecurityAuthoritiesAuthoritiesFK() {
        // Issued through sqlCreateSecurityTablesExternalConstraints after sqlCreateSecurityTables,
        // since it references IJC_AUTHORITIES, which must exist by then.
        return "ALTER TABLE IJC_SECURITY_AUTHORITIES ADD CONSTRAINT FK_IJC_SECURITY_AUTHS_AUTHS FOREIGN KEY (AUTHORITY)"
                + " REFERENCES IJC_AUTHORITIES (AUTHORITY)";
    }

    @Override
    public String sqlCreateFakeIJCViewsTable() {
        // A single column; sqlUpdateIJCViewsTable recreates the table in this form.
        return "CREATE TABLE IJC_VIEWS (SCHEMA_ID " + id() + ")";
    }

    @Override
    public String[] sqlUpdateIJCViewsTable() {
        // Drop first, then create, in that order.
        return new String[]{sqlDropTable("IJC_VIEWS"), sqlCreateFakeIJCViewsTable()};
    }

    @Override
    public String sqlCreateIJCInvocationLogTable() {
        // The database generates ID through the typeIdentity column type.
        return "CREATE TABLE IJC_INVOCATION_LOG (ID " + typeIdentity() + " NOT NULL, INVOCATION_ID " + type() + ", START_TIME "
                + typeTimestamp() + ", DURATION BIGINT, DESCRIPTION " + text() + ", USERNAME " + name()
                + ", SCHEMA_ID " + id() + ", PRIMARY KEY (ID))";
    }

    @Override
    public String sqlCreateIJCChangesLogTable() {
        return "CREATE TABLE IJC_CHANGE_LOG (ID " + typeIdentity() + " NOT NULL, CHANGE_ID " + type() + ", INVOCATION_ID " + type()
                + ", DURATION BIGINT, DETAILS " + typeClob() + ", CHANGE_TYPE " + type() + ", AFFECTED_ROWS BIGINT, ITEM_TYPE "
                + type() + ", PARENT " + type() + ", SEQ_INDEX INTEGER, PRIMARY KEY (ID))";
    }

    /** The version row: the schema and item id of the database itself. */
    private static final String VERSION_ROW_ID = "'DATABASE'";

    @Override
    public String sqlGetDBSchemaVersion() {
        // The version row is found by generic and implementation type, the two parameters, not by
        // its id.
        return "SELECT ITEM_VALUE FROM IJC_SCHEMA WHERE GENERIC_TYPE = ? AND IMPL_TYPE = ?";
    }

    @Override
    public String sqlSetDBSchemaVersion(boolean insert) {
        if (insert) {
            // Parameters are generic type, implementation type and value, with ITEM_INDEX 0. The
            // update below takes value first, so its parameter order differs.
            return "INSERT INTO IJC_SCHEMA (SCHEMA_ID, ITEM_ID, ITEM_INDEX, GENERIC_TYPE, IMPL_TYPE, ITEM_VALUE) VALUES ("
                    + VERSION_ROW_ID + ", " + VERSION_ROW_ID + ", 0, ?, ?, ?)";
        }
        return "UPDATE IJC_SCHEMA SET ITEM_VALUE = ? WHERE GENERIC_TYPE = ? AND IMPL_TYPE = ?";
    }

    private static final String SCHEMA_COLUMNS = "SELECT SCHEMA_ID, ITEM_ID, ITEM_INDEX, GENERIC_TYPE, IMPL_TYPE, PARENT_ID, ITEM_VALUE FROM IJC_SCHEMA";

    @Override
    public String sqlSelectFromIjcSchemaByType() {
        // Rows of every schema with that generic type, ordered by ITEM_INDEX.
        return SCHEMA_COLUMNS + " WHERE GENERIC_TYPE = ? ORDER BY ITEM_INDEX";
    }

    @Override
    public String sqlSelectFromIjcSchema() {
        return SCHEMA_COLUMNS + " WHERE SCHEMA_ID = ? ORDER BY ITEM_INDEX";
    }

    @Override
    public String sqlSchemaMetaDataNextIndex() {
        // The next index among items of the same schema, parent and generic type: indexes 0, 1, 2
        // give 3, and none gives 0, because MAX is null then.
        return "SELECT COALESCE(MAX(ITEM_INDEX) + 1, 0) FROM IJC_SCHEMA WHERE SCHEMA_ID = ? AND PARENT_ID = ? AND GENERIC_TYPE = ?";
    }

    @Override
    public String sqlSchemaMetaDataInsert() {
        // Parameters follow the column list: schema, item, index, generic type, implementation
        // type, parent, value.
        return "INSERT INTO IJC_SCHEMA (SCHEMA_ID, ITEM_ID, ITEM_INDEX, GENERIC_TYPE, IMPL_TYPE, PARENT_ID, ITEM_VALUE)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";
    }

    private static String selectInfo(String table) {
        return "SELECT INFO_VALUE, EXTRA_1, EXTRA_2, EXTRA_3, EXTRA_4 FROM " + table + " WHERE SCHEMA_ID = ? AND ITEM_ID = ? AND INFO_TYPE = ?";
    }

    @Override
    public String sqlSelectFromIjcItemInfo() {
        return selectInfo("IJC_ITEM_INFO");
    }

    @Override
    public String sqlSelectFromIjcSecurityInfo() {
        return selectInfo("IJC_SECURITY_INFO");
    }

    @Override
    public String sqlSelectFromIjcAuthorities() {
        // Authorities in RANK order.
        return "SELECT AUTHORITY, DESCRIPTION FROM IJC_AUTHORITIES ORDER BY RANK";
    }

    @Override
    public String getAddUserRoleSql() {
        return "INSERT INTO IJC_AUTHORITIES (AUTHORITY, DESCRIPTION, RANK) VALUES (?, ?, ?)";
    }

    @Override
    public String sqlDataColumn() {
        // Name of the large text column of IJC_CUSTOM_ITEMS.
        return "DATA";
    }

    @Override
    public String sqlQueryForCustomItemSharing() {
        return "SELECT AUTHORITY, PRIV FROM IJC_CUSTOM_ITEMS_SHARING WHERE SCHEMA_ID = ? AND CUSTOM_ITEM_ID = ?";
    }

    @Override
    public String sqlDeleteSharing() {
        return "DELETE FROM IJC_CUSTOM_ITEMS_SHARING WHERE SCHEMA_ID = ? AND CUSTOM_ITEM_ID = ?";
    }

    @Override
    public String sqlInsertSharing() {
        return "INSERT INTO IJC_CUSTOM_ITEMS_SHARING (SCHEMA_ID, CUSTOM_ITEM_ID, AUTHORITY, PRIV) VALUES (?, ?, ?, ?)";
    }

    // ---- the program's user tables

    /** Both tables; a user's authorities go with the user. */
    @Override
    public String sqlCreateSecurityTables() {
        // Two statements in one string, separated by a semicolon for executeDDL to split. Deleting
        // a user deletes its authorities through the cascade.
        return "CREATE TABLE IJC_SECURITY_USERS (USERNAME " + name() + " NOT NULL, PASSWORD " + name() + " NOT NULL, ENABLED "
                + typeFlag() + " NOT NULL, PASSWORD_EXPIRES DATE, PASSWORD_DAYS SMALLINT, PRIMARY KEY (USERNAME));\n"
                + "CREATE TABLE IJC_SECURITY_AUTHORITIES (USERNAME " + name() + " NOT NULL, AUTHORITY " + name() + " NOT NULL,"
                + " PRIMARY KEY (USERNAME, AUTHORITY), CONSTRAINT FK_IJC_SECURITY_AUTHS_USERS FOREIGN KEY (USERNAME)"
                + " REFERENCES IJC_SECURITY_USERS (USERNAME) ON DELETE CASCADE)";
    }

    @Override
    public String sqlCreateSecurityTablesExternalConstraints() {
        return sqlCreateIJCSecurityAuthoritiesAuthoritiesFK();
    }

    @Override
    public String getAddUserSql() {
        // Five parameters in column order; the ENABLED value must fit the column type that
        // typeFlag chose.
        return "INSERT INTO IJC_SECURITY_USERS (USERNAME, PASSWORD, ENABLED, PASSWORD_EXPIRES, PASSWORD_DAYS) VALUES (?, ?, ?, ?, ?)";
    }

    @Override
    public String getDeleteUserSql() {
        return "DELETE FROM IJC_SECURITY_USERS WHERE USERNAME = ?";
    }

    @Override
    public String getAddAuthoritySql() {
        return "INSERT INTO IJC_SECURITY_AUTHORITIES (USERNAME, AUTHORITY) VALUES (?, ?)";
    }

    @Override
    public String getDeleteAuthoritiesSql() {
        return "DELETE FROM IJC_SECURITY_AUTHORITIES WHERE USERNAME = ?";
    }

    @Override
    public String getUpdatePasswordSql() {
        return "UPDATE IJC_SECURITY_USERS SET PASSWORD = ?, PASSWORD_EXPIRES = ?, PASSWORD_DAYS = ? WHERE USERNAME = ?";
    }

    @Override
    public String getUpdatePasswordExpiresSql() {
        return "UPDATE IJC_SECURITY_USERS SET PASSWORD_EXPIRES = ?, PASSWORD_DAYS = ? WHERE USERNAME = ?";
    }

    @Override
    public String getSetEnabledSql() {
        return "UPDATE IJC_SECURITY_USERS SET ENABLED = ? WHERE USERNAME = ?";
    }

    @Override
    public String getPasswordExpiresSql() {
        return "SELECT PASSWORD_EXPIRES FROM IJC_SECURITY_USERS WHERE USERNAME = ?";
    }

    @Override
    public String getPasswordDaysSql() {
        return "SELECT PASSWORD_DAYS FROM IJC_SECURITY_USERS WHERE USERNAME = ?";
    }

    @Override
    public String toString() {
        // Shows the concrete platform class and the data source URL.
        return getClass().getSimpleName() + "[" + dataSource.getUrl() + "]";
    }
}
