/*
 * Creates, upgrades and drops the IJC_* metadata tables, and reads and writes their rows through
 * the JdbcTemplate that JdbcDaoSupport builds from the platform's data source. The platform object
 * supplies the per-database SQL, the table and sequence lists, and the LOB handler used for every
 * CLOB column. The stored version string is cached in currentDatabaseVersion: the first
 * getDBSchemaVersion call loads it, and setSchemaVersionInDB overwrites it. Item and security info
 * rows are written by an UPDATE that falls back to an INSERT when no row matched. Security XML is
 * encrypted on write, and on read it is decrypted and passed through SecurityXMLUpgrader.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.Roles;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.commons.util.Utils;
import com.im.ijcs.api.util.CryptoUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.util.StopWatch;

/**
 * Class responsible for creating, deleting and evolving the schema of the
 * database and storing communication with the database for the IJC schema
 * items. The class is also aware of the platform that is used for creating the
 * backend tables.
 */
public final class IjcMetadataDaoImpl extends JdbcDaoSupport implements IjcMetadataDao {

    private static final Logger LOG = Logger.getLogger(IjcMetadataDaoImpl.class.getName());

    /**
     * Each of these names is matched case-insensitively against the platform's table list, so its
     * case need not match how the database reports it.
     */
    public final static String IJC_SCHEMA_TABLE_NAME = "IJC_SCHEMA";
    public final static String IJC_ITEM_INFO_TABLE_NAME = "IJC_ITEM_INFO";
    public final static String IJC_CONNECT_STRUCTURES_TABLE_NAME = "IJC_CONNECT_STRUCTURES";
    public final static String IJC_CONNECT_ITEMS_TABLE_NAME = "IJC_CONNECT_ITEMS";
    public final static String IJC_API_KEYS_TABLE_NAME = "IJC_API_KEYS";
    public final static String IJC_USER_TABLE_NAME = "IJC_USER";
    public final static String IJC_ITEM_USER_TABLE_NAME = "IJC_ITEM_USER";
    /**
     * This sequence is dropped only on platforms that do not support autoincrement.
     */
    public final static String IJC_VIEWS_SEQUENCE_NAME = "IJC_VIEWS_SEQ";
    /* Security info table.*/
    public final static String IJC_SECURITY_INFO_TABLE_NAME = "IJC_SECURITY_INFO";
    /* Table to store custom items. */
    public final static String IJC_SCHEMA_OTHER_TABLE_NAME = "IJC_CUSTOM_ITEMS";
    /* Table to store roles.*/
    public final static String IJC_AUTHORITIES_TABLE_NAME = "IJC_AUTHORITIES";
    /* Table to store role assignments per schema.*/
    public final static String IJC_SCHEMA_AUTHORITIES_TABLE_NAME = "IJC_SCHEMA_AUTHORITIES";
    /* Table to store role assignments per security object.*/
    public final static String IJC_SECURITY_AUTHORITIES_TABLE_NAME = "IJC_SECURITY_AUTHORITIES";
    /**
     * Marker written into EXTRA_2 of a security row. getSecurityInfo checks array index 2, which
     * InfoRowMapper fills from EXTRA_2, to decide whether to decrypt.
     */
    private static final String MIME_TYPE_ENCRYPTED = "text/encrypted";
    /**
     * Used only as a probe in upgradeIJCViewsTable: if this select runs, the ID column can be read
     * from IJC_VIEWS.
     */
    private static final String SQL_CHECK_ID_FIELD_PRESENSE_IJC_VIEWS = "select ID from IJC_VIEWS";

    /**
     * Null until the first getDBSchemaVersion call. After that it only changes through
     * setSchemaVersionInDB, so a version row changed by other code is not seen again.
     */
    private IjcSchemaVersion currentDatabaseVersion;

    /**
     * Narrowed from the constructor argument; a DatabasePlatform that is not a DatabasePlatformX
     * fails there with ClassCastException.
     */
    private final DatabasePlatformX platform;
    /**
     * Taken from the platform's database info and passed to every LOB callback and row mapper, so
     * all CLOB reads and writes use it.
     */
    private final LobHandler lobH;

    /**
     * Public constructor that takes a custom platform - and the platform knows
     * everything there is to know. A.k.a. "knows your SQL things"
     *
     * @param platform the platform to be used to create / update / delete the
     * database artifacts. The platform also knows the data source.
     */
    public IjcMetadataDaoImpl(DatabasePlatform platform) {

        this.platform = (DatabasePlatformX) platform;
        this.lobH = platform.getDBInfo().getLobHandler();

        // JdbcDaoSupport builds its JdbcTemplate from this data source, so getJdbcTemplate() only
        // works after this call.
        setDataSource(platform.getDataSource());

    }

    /**
     * Only adds tables that are missing and never alters existing ones. IJC_SCHEMA is created
     * first because the version row lives there, and the version then decides whether the sharing
     * table is added.
     */
    @Override
    public void createDatabaseArtifacts() {

        // The table list is read once. Each later existence check compares against this snapshot,
        // so a table created earlier in this method is not in it.
        String[] tables = platform.getTableNames(platform.getDefaultSchemaName());

        // so first we handle the IJCSchema table...

        // Create the table if necessary
        if (createTableIfAbsent(tables, platform.sqlCreateIJCSchemaTable(), IJC_SCHEMA_TABLE_NAME)) {
            // got to set the version when the table is first created...
            setSchemaVersionInDB(IjcSchemaVersion.getCurrentSoftwareVersion());
        }

        createTableIfAbsent(tables, platform.sqlCreateIJCUserTable(), IJC_USER_TABLE_NAME);

        createTableIfAbsent(tables, platform.sqlCreateIJCGenericsTableV512(), IJC_SCHEMA_OTHER_TABLE_NAME);

        createTableIfAbsent(tables, platform.sqlCreateIJCItemUserTable(), IJC_ITEM_USER_TABLE_NAME);

        createTableIfAbsent(tables, platform.sqlCreateIJCItemInfoTable(), IJC_ITEM_INFO_TABLE_NAME);

        createTableIfAbsent(tables, platform.sqlCreateIJCConnectStructureMappingTable(), IJC_CONNECT_STRUCTURES_TABLE_NAME);
        createTableIfAbsent(tables, platform.sqlCreateIJCConnectCustomItemsTable(), IJC_CONNECT_ITEMS_TABLE_NAME);
        createTableIfAbsent(tables, platform.sqlCreateIJCApiKeysTable(), IJC_API_KEYS_TABLE_NAME);
        createTableIfAbsent(tables, platform.sqlCreateIJCSecurityInfoTable(), IJC_SECURITY_INFO_TABLE_NAME);

        // IJC_AUTHORITIES must exist before addMandatoryRoles runs, because that method reads from
        // and inserts into it.
        createTableIfAbsent(tables, platform.sqlCreateIJCAuthoritiesTable(), IJC_AUTHORITIES_TABLE_NAME);
        addMandatoryRoles();
        createTableIfAbsent(tables, platform.sqlCreateIJCSchemaAuthoritiesTable(), IJC_SCHEMA_AUTHORITIES_TABLE_NAME);

        // The ordinal comparison depends on the enum's declaration order. If IJC_SCHEMA was just
        // created, the cached version is already the current software version; otherwise it is
        // read from the database.
        if (getDBSchemaVersion().ordinal() >= IjcSchemaVersion.VER_5_12.ordinal()) {
            createTableIfAbsent(tables, platform.sqlCreateIJCGenericsSharingTable(), IJC_SCHEMA_OTHER_TABLE_NAME + "_SHARING");
        }

        createTableIfAbsent(tables, platform.sqlCreateFakeIJCViewsTable(), "IJC_VIEWS");
    }

    /**
     * Convenience overload that wraps a single statement in a one-element array.
     */
    private boolean createTableIfAbsent(String[] currentTables, String sql, String tableName) {
        return createTableIfAbsent(currentTables, new String[]{sql}, tableName);
    }

    /**
     * Returns true only when the table was absent and the statements ran. Returns false when a
     * name in the snapshot matches ignoring case, and throws when the table is absent and the
     * platform gave no SQL.
     */
    private boolean createTableIfAbsent(String[] currentTables, String[] sql, String tableName) {

        boolean exists = false;
        for (String currentTable : currentTables) {
            if (tableName.equalsIgnoreCase(currentTable)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            if (sql != null) {
                // create the table
                executeDDLs(sql);
                LOG.log(Level.INFO, "Created table {0}", tableName);
                return true;
            } else {
                throw new RuntimeException("No SQL available for creating table " + tableName);
            }
        }

        return false;
    }

    /**
     * Statements run in order with throwOnFail set, so the first failing statement stops the rest.
     */
    private void executeDDLs(String... sqls) {
        for (String sql : sqls) {
            executeDDL(sql, true);
        }
    }

    /**
     * Returns the affected row count from JdbcTemplate.update.
     */
    private int executeDML(String sql) {
        return getJdbcTemplate().update(sql);
    }

    /**
     * The named foreign key on IJC_SECURITY_AUTHORITIES is dropped first so that dropping
     * IJC_AUTHORITIES is not blocked; createAuthorityTables recreates it. IJC_SECURITY_AUTHORITIES
     * itself is not dropped here.
     */
    @Override
    public void dropAuthorityTables(String[] tables) {
        String sql;

        // The caller supplies the table list; the foreign key step runs only when the security
        // authorities table appears in it.
        boolean secAuthsTablePresent = isInArrayIgnoreCase(tables, IJC_SECURITY_AUTHORITIES_TABLE_NAME);

        // drop FKs where such tables are involved
        if (secAuthsTablePresent) {
            try {
                sql = platform.sqlDropForeignKey(IJC_SECURITY_AUTHORITIES_TABLE_NAME, "FK_IJC_SECURITY_AUTHS_AUTHS");
                LOG.info("Foreign key FK_IJC_SECURITY_AUTHS_AUTHS was present and deleted.");
                executeDDLs(sql);
            } catch (DataAccessException e) {
                // A DataAccessException from dropping the key is logged at FINE and the method
                // goes on to the table drops.
                LOG.log(Level.FINE, null, e);
                // no such FK -- ignore
            }
        }

        // IJC_SCHEMA_AUTHORITIES is dropped before IJC_AUTHORITIES. Both drops only log on
        // failure, because deleteTableIfPresent calls executeDDL with throwOnFail false.
        deleteTableIfPresent(tables, IJC_SCHEMA_AUTHORITIES_TABLE_NAME);
        deleteTableIfPresent(tables, IJC_AUTHORITIES_TABLE_NAME);
    }

    /**
     * Check if ID column exists in IJC_Views table - if not update IJC_Views
     * structure.
     *
     * @return false if not upgraded, true if upgraded
     */
    @Override
    public boolean upgradeIJCViewsTable() {
        // The probe goes through executeDDL with throwOnFail true. Only DataAccessException maps
        // to false; any other RuntimeException reaches the caller.
        try {
            executeDDL(SQL_CHECK_ID_FIELD_PRESENSE_IJC_VIEWS, true);
        } catch (DataAccessException rex) {
            LOG.log(Level.INFO, "ID column does not exist, passing over upgrading IJC_VIEWS", rex);
            return false;
        }

        // Reached only when the probe select succeeded. The platform's upgrade statements then run
        // in order, and the first failure aborts.
        LOG.info("Upgrading the IJC_Views Table to 5.4.0");
        String[] sql = platform.sqlUpdateIJCViewsTable();
        executeDDLs(sql);
        return true;
    }

    /**
     * Creates the tables without an existence check, so it expects that dropAuthorityTables (or an
     * empty database) has already removed them. A failing DDL statement is rethrown.
     */
    @Override
    public void createAuthorityTables(String[] tables) {

        boolean secAuthsTablePresent = isInArrayIgnoreCase(tables, IJC_SECURITY_AUTHORITIES_TABLE_NAME);

        String sql;

        // create base tables
        LOG.info("Creating " + IJC_AUTHORITIES_TABLE_NAME + " table");
        sql = platform.sqlCreateIJCAuthoritiesTable();
        executeDDLs(sql);
        // Roles are seeded right after IJC_AUTHORITIES exists and before the dependent schema
        // authorities table is created.
        addMandatoryRoles();

        LOG.info("Creating " + IJC_SCHEMA_AUTHORITIES_TABLE_NAME + " table");
        sql = platform.sqlCreateIJCSchemaAuthoritiesTable();
        executeDDLs(sql);

        // now recreate FKs for all dependent tables
        if (secAuthsTablePresent) {
            LOG.info("Creating FK_IJC_SECURITY_AUTHS_AUTHS foreign key");
            sql = platform.sqlCreateIJCSecurityAuthoritiesAuthoritiesFK();
            executeDDLs(sql);
        }

    }

    /**
     * Linear scan with equalsIgnoreCase; an empty array gives false.
     */
    private boolean isInArrayIgnoreCase(String[] vals, String find) {
        for (String val : vals) {
            if (find.equalsIgnoreCase(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts only the fixed roles missing from IJC_AUTHORITIES; rows already there keep their
     * stored description and rank. Matching relies on equality between the Roles constants and the
     * SimpleGrantedAuthority objects that getAuthorities builds from the stored strings.
     */
    private void addMandatoryRoles() {
        // Role descriptions come from the class's resource bundle, one key per role.
        Map<GrantedAuthority, String> descs = ImmutableMap.<GrantedAuthority, String>builder()
                .put(Roles.USER, NbBundle.getMessage(IjcMetadataDaoImpl.class, "DESC_ROLE_USER"))
                .put(Roles.EDIT_DATA, NbBundle.getMessage(IjcMetadataDaoImpl.class, "DESC_ROLE_EDIT_DATA"))
                .put(Roles.EDIT_SCHEMA, NbBundle.getMessage(IjcMetadataDaoImpl.class, "DESC_ROLE_EDIT_SCHEMA"))
                .put(Roles.ADMIN, NbBundle.getMessage(IjcMetadataDaoImpl.class, "DESC_ROLE_ADMIN"))
                .put(Roles.EXPORT_DATA, NbBundle.getMessage(IjcMetadataDaoImpl.class, "DESC_ROLE_EXPORT_DATA"))
                .put(Roles.EDIT_SCRIPT, NbBundle.getMessage(IjcMetadataDaoImpl.class, "DESC_ROLE_EDIT_SCRIPT"))
                .put(Roles.EXPORT_STRUCTURE_AS_IMAGE_ONLY, NbBundle.getMessage(IjcMetadataDaoImpl.class, "DESC_ROLE_EXPORT_STRUCTURE_AS_IMAGE_ONLY"))
                .build();
        // Rank 1 to 7 per role, passed as the third insert parameter. For example, if the table
        // already holds USER and ADMIN, five rows are inserted with ranks 2, 3, 5, 6 and 7.
        Map<GrantedAuthority, Integer> ranks = ImmutableMap.<GrantedAuthority, Integer>builder()
                .put(Roles.USER, 1)
                .put(Roles.EDIT_DATA, 2)
                .put(Roles.EDIT_SCHEMA, 3)
                .put(Roles.ADMIN, 4)
                .put(Roles.EXPORT_DATA, 5)
                .put(Roles.EDIT_SCRIPT, 6)
                .put(Roles.EXPORT_STRUCTURE_AS_IMAGE_ONLY, 7)
                .build();

        Map<GrantedAuthority, String> existingRoles = getAuthorities();
        // The missing set is the difference between the seven fixed roles and the stored ones, so
        // an empty table gets all seven and a complete table gets no insert.
        Set<GrantedAuthority> missingRoles = Sets.newHashSet();
        missingRoles.addAll(descs.keySet());
        missingRoles.removeAll(existingRoles.keySet());
        if (!missingRoles.isEmpty()) {
            LOG.log(Level.INFO, "Existing roles in {0}: {1}", new Object[]{IJC_AUTHORITIES_TABLE_NAME, existingRoles.keySet()});
            LOG.log(Level.INFO, "Missing mandatory roles: {0}", missingRoles);
            JdbcTemplate jdbct = getJdbcTemplate();
            String sql = platform.getAddUserRoleSql();
            for (GrantedAuthority role : missingRoles) {
                // Parameters are bound as authority string, description, rank, in the order the
                // platform's add-role SQL expects. Since missingRoles is a HashSet, insert order
                // is not fixed.
                jdbct.update(sql, new Object[]{role.getAuthority(), descs.get(role), ranks.get(role)},
                        new int[]{Types.VARCHAR, Types.VARCHAR, Types.INTEGER});
            }
        }
    }

    /**
     * Returns false when the platform has no drop-sequence SQL or when no listed sequence matches
     * the name ignoring case. Otherwise it drops the sequence and returns true.
     */
    private boolean dropSequenceIfPresent(List<DBSequenceInfo> seqInfo, final String seqName) {
        String sql = platform.sqlDropSequence(seqName);
        if (sql == null) {
            return false;
        }

        for (Iterator<DBSequenceInfo> it = seqInfo.iterator(); it.hasNext();) {
            DBSequenceInfo si = it.next();
            if (seqName.equalsIgnoreCase(si.getSequenceName())) {
                getJdbcTemplate().execute(sql);
                LOG.log(Level.INFO, "Dropped sequence {0}", seqName);
                return true;
            }
        }
        return false;
    }

    /**
     * Lazy cache: the database is read at most once unless setSchemaVersionInDB replaces the
     * value.
     */
    @Override
    public IjcSchemaVersion getDBSchemaVersion() {
        if (this.currentDatabaseVersion == null) {
            this.currentDatabaseVersion = this.loadDBSchemaVersion();
        }
        return this.currentDatabaseVersion;
    }

    /**
     * Reads the version row identified by the two fixed key values. If no row matches, the result
     * is INITIAL, which setSchemaVersionInDB takes to mean no row exists yet.
     */
    private IjcSchemaVersion loadDBSchemaVersion() {

        String sql = platform.sqlGetDBSchemaVersion();

        // A one-element array lets the anonymous row handler store a value in the enclosing
        // method. If several rows match, each overwrites it and the last one wins.
        final String[] res = new String[1];

        getJdbcTemplate().query(sql, new Object[]{
            "Database", "IJC_Default_Implementation_v1_DatabaseVersion"
        }, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                res[0] = rs.getString(1);
            }
        });

        return res[0] == null ? IjcSchemaVersion.INITIAL
                : IjcSchemaVersion.parseVersion(res[0]);
    }

    @Override
    public void setSchemaVersionInDB(IjcSchemaVersion version) {

        // VER_FUTURE is stored as VER_20_05_19, so the persisted string is always that of a
        // concrete version.
        if (version == IjcSchemaVersion.VER_FUTURE) {
            version = IjcSchemaVersion.VER_20_05_19;
        }

        String versionStr = version.getVersionAsString();

        // Insert versus update is decided from the cached version. INITIAL means no row was found,
        // so a first call inserts and later calls update.
        boolean insert = getDBSchemaVersion() == IjcSchemaVersion.INITIAL;

        String sql;
        int rows;

        if (insert) {
            sql = platform.sqlSetDBSchemaVersion(true);

            LOG.log(Level.INFO, "Setting IJC schema tables version to {0}", versionStr);
            // The insert binds the two keys and then the value. The update below binds the value
            // first and then the two keys, which follows the column order of each platform
            // statement.
            rows = getJdbcTemplate().update(sql,
                    new Object[]{"Database",
                        "IJC_Default_Implementation_v1_DatabaseVersion", versionStr});

        } else {
            sql = platform.sqlSetDBSchemaVersion(false);

            LOG.log(Level.INFO, "updating IJC schema tables version to {0}", versionStr);
            rows = getJdbcTemplate().update(sql,
                    new Object[]{versionStr, "Database",
                        "IJC_Default_Implementation_v1_DatabaseVersion"});
        }
        // The cache takes the new version even when the row count is not 1; the count is only
        // logged.
        this.currentDatabaseVersion = version;

        LOG.log(Level.INFO, "Updating IJC schema tables {0}", rows == 1 ? "succeeded" : "failed");
    }

    /**
     * Drops only the metadata tables that currently exist, then the views sequence on platforms
     * without autoincrement.
     */
    @Override
    public void dropDatabaseArtifacts() {

        String[] tables = platform.getTableNames(platform.getDefaultSchemaName());
        List<String> deleteTables = platform.getMetaTableNamesSorted();

        // delete tables
        for (int i = deleteTables.size() - 1; i >= 0; --i) {
            // if table does exist
            String delTable = deleteTables.get(i);
            if (Utils.containsIgnoreCase(tables, delTable)) {
                String sql = platform.sqlDropTable(deleteTables.get(i));
                getJdbcTemplate().execute(sql);
            }
        }

        if (!platform.getDBInfo().supportsOperation(DBDatabaseInfo.DatabaseOperation.AUTOINCREMENT)) {
            List<DBSequenceInfo> seqInfo = platform.buildSequenceInfo(platform.getDefaultSchemaName());
            dropSequenceIfPresent(seqInfo, IJC_VIEWS_SEQUENCE_NAME);
        }

    }

    /**
     * Returns the rows whose generic type is SCHEMA, keyed by item id. If two rows share an item
     * id, the later one replaces the earlier in the map.
     */
    @Override
    public Map<String, IjcSchemaDto> getAllSchemas() {
        String sql = platform.sqlSelectFromIjcSchemaByType();

        List<IjcSchemaDto> items = getJdbcTemplate().query(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setString(1, "SCHEMA");
                return ps;
            }
        }, new IJCSchemaRowMapper());

        Map<String, IjcSchemaDto> result = new HashMap<String, IjcSchemaDto>();

        for (IjcSchemaDto pi : items) {
            result.put(pi.getItemId(), pi);
        }

        return result;
    }

    /**
     * Reads every row of one schema and sorts it into five lists by generic type, ignoring case.
     * All five keys are present even when a list is empty, and rows of any other type are left out
     * of the result.
     */
    @Override
    public Map<String, List<IjcSchemaDto>> getAllIJCSchemaItems(final String schemaId) {

        StopWatch clock = new StopWatch("Reading IJC_SCHEMA items");
        clock.start("Retrieving data");

        String sql = platform.sqlSelectFromIjcSchema();

        List<IjcSchemaDto> items = getJdbcTemplate().query(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setString(1, schemaId);
                // Fetch size 1000 is a hint to the driver to pull rows in larger blocks for big
                // schemas.
                ps.setFetchSize(1000);
                return ps;
            }
        }, new IJCSchemaRowMapper());

        clock.stop();

        clock.start("Processing items");

        Map<String, List<IjcSchemaDto>> map = new HashMap<String, List<IjcSchemaDto>>();

        List<IjcSchemaDto> schemas = new ArrayList<IjcSchemaDto>();
        List<IjcSchemaDto> entities = new ArrayList<IjcSchemaDto>();
        List<IjcSchemaDto> fields = new ArrayList<IjcSchemaDto>();
        List<IjcSchemaDto> dataTrees = new ArrayList<IjcSchemaDto>();
        List<IjcSchemaDto> relations = new ArrayList<IjcSchemaDto>();

        for (IjcSchemaDto pi : items) {
            String genericType = pi.getGenericType();

            if ("SCHEMA".equalsIgnoreCase(genericType)) {
                schemas.add(pi);
            } else if ("ENTITY".equalsIgnoreCase(genericType)) {
                entities.add(pi);
            } else if ("FIELD".equalsIgnoreCase(genericType)) {
                fields.add(pi);
            } else if ("DATATREE".equalsIgnoreCase(genericType)) {
                dataTrees.add(pi);
            } else if ("RELATIONSHIP".equalsIgnoreCase(genericType)) {
                relations.add(pi);
            }
        }

        map.put("SCHEMA", schemas);
        map.put("ENTITY", entities);
        map.put("FIELD", fields);
        map.put("DATATREE", dataTrees);
        map.put("RELATIONSHIP", relations);

        clock.stop();
        // Timings are logged only at FINE, but the StopWatch runs on every call.
        LOG.log(Level.FINE, "Reading {0} IJC_SCHEMA items took:\n{1}", new Object[]{items.size(), clock.prettyPrint()});

        return map;
    }

    /**
     * Executes the restrictions query and returns the Map with structure:
     * property -> (itemId -> roles).
     */
    @Override
    public Map<String, Map<String, Set<String>>> getRestrictionsForSchemaItems(final String schemaId) {
        // Builds property -> item id -> roles, all case-insensitive. Rows (F1, P, R1) and (F1, P,
        // R2) give {P: {F1: {R1, R2}}}.
        String sql = "select ITEM_ID, PROPERTY, AUTHORITY from " + IJC_SCHEMA_AUTHORITIES_TABLE_NAME + " where SCHEMA_ID = ?";

        final Map<String, Map<String, Set<String>>> outer = new CaseInsensitiveMap<String, Map<String, Set<String>>>();
        try {
            // The extractor fills the outer map directly. Its return value is not used, so rows
            // gathered before a failure stay in the result.
            getJdbcTemplate().query(sql, new ResultSetExtractor<Map<String, Map<String, Set<String>>>>() {

                @Override
                public Map<String, Map<String, Set<String>>> extractData(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        String id = rs.getString(1);
                        String prop = rs.getString(2);
                        String role = rs.getString(3);
                        Map<String, Set<String>> inner = outer.get(prop);
                        if (inner == null) {
                            inner = new CaseInsensitiveMap<String, Set<String>>();
                            outer.put(prop, inner);
                        }
                        Set<String> roles = inner.get(id);
                        if (roles == null) {
                            roles = new CaseInsensitiveSet();
                            inner.put(id, roles);
                        }
                        roles.add(role);
                        LOG.log(Level.INFO, "{0} for item {1} restricted to role {2}", new Object[]{prop, id, role});
                    }
                    return outer;
                }
            }, schemaId);
        } catch (DataAccessException dae) {
            // A DataAccessException is logged and the map is returned as built so far, which may
            // be empty, instead of being thrown.
            LOG.log(Level.INFO, "Failed to retrieve roles - maybe " + IJC_SCHEMA_AUTHORITIES_TABLE_NAME+" table is not present?", dae);
        }
        return outer;
    }

    @Override
    public void updateIJCItemsOrder(final String schemaId, final String parentId, final List<Pair<String, Integer>> newIndexes) {

        // The SQL comes from SqlTemplates chosen by the data source URL, so the data source must
        // be a BaseDataSource or the cast fails.
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri(((BaseDataSource) platform.getDataSource()).getUrl()));
        String sql = sqlt.getSql("sql-update-schema-items-order");
        
        // Sends one batch with one statement per pair: the new index, then schema id, item id and
        // parent id. An empty list gives an empty batch.
        getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                ps.setInt(1, newIndexes.get(i).second);
                ps.setString(2, schemaId);
                ps.setString(3, newIndexes.get(i).first);
                ps.setString(4, parentId);
            }

            @Override
            public int getBatchSize() {
                return newIndexes.size();
            }
        });
    }

    @Override
    public void updateIJCSchemaItem(final String schemaId, final String parentId,
            final String itemId, String genericType, final String implType, final String xml) {

        // Root items have a NULL PARENT_ID, and "PARENT_ID = ?" never matches NULL in SQL, so
        // those items need the IS NULL form.
        if (parentId == null) {
            final String sql = "UPDATE "+IJC_SCHEMA_TABLE_NAME+" SET IMPL_TYPE = ?, ITEM_VALUE = ? "
                    + "WHERE SCHEMA_ID=? AND ITEM_ID = ? AND PARENT_ID IS NULL";

            getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(lobH) {
                @Override
                protected void setValues(PreparedStatement ps, LobCreator lobCreator)
                        throws SQLException {
                    ps.setString(1, implType);
                    // The XML is bound through the LobCreator so that the platform's LOB handler
                    // decides how ITEM_VALUE is written.
                    lobCreator.setClobAsString(ps, 2, xml);
                    ps.setString(3, schemaId);
                    ps.setString(4, itemId);
                }
            });
        } else {
            final String sql = "UPDATE "+IJC_SCHEMA_TABLE_NAME+" SET IMPL_TYPE = ?, ITEM_VALUE = ? "
                    + "WHERE SCHEMA_ID=? AND ITEM_ID = ? AND PARENT_ID=?";

            getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(lobH) {
                @Override
                protected void setValues(PreparedStatement ps, LobCreator lobCreator)
                        throws SQLException {
                    ps.setString(1, implType);
                    lobCreator.setClobAsString(ps, 2, xml);
                    ps.setString(3, schemaId);
                    ps.setString(4, itemId);
                    ps.setString(5, parentId);
                }
            });
        }
    }

    @Override
    public void addIJCSchemaItem(final String schemaId, final String parentId, final String itemId,
            final String genericType, final String implType, final String xml) {

        // The new item's position comes from the platform's next-index query for the same schema,
        // parent and generic type. It runs as a separate statement before the insert.
        final String sql1 = platform.sqlSchemaMetaDataNextIndex();
        final String sql2 = platform.sqlSchemaMetaDataInsert();

        final Integer nextId = this.getJdbcTemplate().queryForObject(sql1,
                new Object[]{schemaId, parentId, genericType},
                new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR},
                Integer.class);

        getJdbcTemplate().execute(sql2, new AbstractLobCreatingPreparedStatementCallback(lobH) {
            @Override
            protected void setValues(PreparedStatement ps, LobCreator lobCreator)
                    throws SQLException {
                ps.setString(1, schemaId);
                ps.setString(2, itemId);
                // The index query must return a non-null value, because nextId is unboxed here.
                ps.setInt(3, nextId);
                ps.setString(4, genericType);
                ps.setString(5, implType);
                ps.setString(6, parentId);
                lobCreator.setClobAsString(ps, 7, xml);
            }
        });
    }

    @Override
    public int deleteIJCSchemaItem(String schemaId, String parentId, String itemId) {
        int rows;

        // A root delete, with no parent and the item id equal to the schema id, removes every row
        // of the schema. For example, ("S1", null, "S1") deletes all S1 items.
        if (parentId == null && schemaId.equals(itemId)) {
            String sql = "DELETE FROM "+IJC_SCHEMA_TABLE_NAME+" WHERE SCHEMA_ID = ?";
            rows = getJdbcTemplate().update(sql, new Object[]{schemaId}, new int[]{Types.VARCHAR});
            LOG.log(Level.INFO, "Deleting schema {0} deleted {1} rows from {2}",
                    new Object[]{schemaId, rows, IJC_SCHEMA_TABLE_NAME});
        } else {
            // The non-root form matches PARENT_ID with "=", so a null parentId matches no row and
            // 0 is returned.
            String sql = "DELETE FROM "+IJC_SCHEMA_TABLE_NAME+" WHERE SCHEMA_ID = ? AND PARENT_ID = ? AND ITEM_ID = ?";
            rows = getJdbcTemplate().update(sql, new Object[]{schemaId, parentId, itemId}, new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR});
            LOG.log(Level.INFO, "Deleting item {0} deleted {1} rows from {2}",
                    new Object[]{itemId, rows, IJC_SCHEMA_TABLE_NAME});
        }

        return rows;
    }

    @Override
    public String[] getItemInfo(String schemaId, String itemId, String type) {

        String sql = platform.sqlSelectFromIjcItemInfo();
        return doGetInfo(sql, schemaId, itemId, type);
    }

    @Override
    public String[] getSecurityInfo(String schemaId, String itemId, String type) {
        return getSecurityInfo(schemaId, itemId, type, true);
    }

    /**
     * The public overload passes withUpgrade true. upgradeSecurityTemplates passes false so it
     * gets the decrypted but not yet upgraded XML and can record both forms.
     */
    private String[] getSecurityInfo(String schemaId, String itemId, String type, boolean withUpgrade) {

        String sql = platform.sqlSelectFromIjcSecurityInfo();
        String[] securityInfo = doGetInfo(sql, schemaId, itemId, type);
        if (securityInfo != null) {
            // Index 2 is EXTRA_2 in the InfoRowMapper layout; rows without the marker are returned
            // as stored.
            if (MIME_TYPE_ENCRYPTED.equals(securityInfo[2])) {
                securityInfo[0] = decrypt(securityInfo[0]);
            }
            if (withUpgrade) {
                // The upgrade runs on every read, so callers always get the upgraded form even
                // when the stored XML has not been rewritten.
                securityInfo[0] = SecurityXMLUpgrader.get().upgrade(securityInfo[0], schemaId);
            }
        }

        return securityInfo;
    }

    /**
     * Chooses AES or DES decryption using CryptoUtils.isAES. On a CryptoException it logs and
     * returns the input unchanged, so callers get the stored text.
     */
    private static String decrypt(String encryptedText) {
        try {
            return (CryptoUtils.isAES(encryptedText)) ? CryptoUtils.decrypt(encryptedText) : CryptoUtils.decryptDES(encryptedText);
        } catch (CryptoUtils.CryptoException ce) {
            LOG.log(Level.SEVERE, "Cannot decrypt the security XML content", ce);
        }
        return encryptedText;
    }

    /**
     * Returns null for a null or empty schema or item id without querying. Otherwise it returns
     * the first matching row as {value, EXTRA_1..EXTRA_4}, or null when there is none.
     */
    private String[] doGetInfo(final String sql, final String schemaId, final String itemId, final String type) {
        if (schemaId == null || "".equals(schemaId) || itemId == null || "".equals(itemId)) {
            return null;
        }

        List<String[]> infos = (List<String[]>) getJdbcTemplate().query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setString(1, schemaId);
                ps.setString(2, itemId);
                ps.setString(3, type);

                return ps;
            }
        }, new InfoRowMapper());

        return infos.isEmpty() ? null : infos.get(0);
    }

    /**
     * True when at least one row was removed; returns false when there was nothing to delete.
     */
    @Override
    public boolean deleteItemInfo(String schemaId, String itemId, String type) {

        String sql = "DELETE FROM "+IJC_ITEM_INFO_TABLE_NAME+" WHERE SCHEMA_ID = ? AND ITEM_ID = ? AND INFO_TYPE = ?";
        int rows = getJdbcTemplate().update(sql, new Object[]{schemaId, itemId, type}, new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR});

        return rows > 0;
    }

    @Override
    public boolean deleteSecurityInfo(String schemaId, String itemId, String type) {

        String sql = "DELETE FROM "+IJC_SECURITY_INFO_TABLE_NAME+" WHERE SCHEMA_ID = ? AND ITEM_ID = ? AND INFO_TYPE = ?";
        int rows = getJdbcTemplate().update(sql, new Object[]{schemaId, itemId, type}, new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR});

        return rows > 0;
    }

    @Override
    public void updateItemInfo(String schemaId, String itemId, String type, String xml, String[] extras) {
        doUpdateInfo(IJC_ITEM_INFO_TABLE_NAME, schemaId, itemId, type, xml, extras);
    }

    /**
     * Only the encrypted text is passed on; the plain XML is never written.
     */
    @Override
    public void updateSecurityInfo(String schemaId, String itemId, String type, String xml, String[] extras) {
        // encrypt the XML data
        String encryptedXML = null;
        try {
            encryptedXML = CryptoUtils.encrypt(xml);
            // extras must be non-null with at least two elements, because the marker goes into
            // extras[1] and ends up in EXTRA_2. If encryption fails, nothing is written and the
            // stored row is kept.
            extras[1] = MIME_TYPE_ENCRYPTED;
        } catch (CryptoUtils.CryptoException ex) {
            LOG.log(Level.SEVERE, "Cannot encrypt the security XML content", ex);
            // Failure is turned into an IllegalStateException, so doUpdateInfo is skipped.
            throw new IllegalStateException("Cannot encrypt the security XML content", ex);
        }

        doUpdateInfo(IJC_SECURITY_INFO_TABLE_NAME, schemaId, itemId, type, encryptedXML, extras);
    }

    /**
     * Upsert for an info row: UPDATE by schema, item and type, then INSERT if no row changed.
     * extras are padded or cut to four values; {"a"} becomes {"a", null, null, null}, and elements
     * past the fourth are ignored.
     */
    private void doUpdateInfo(String tableName, final String schemaId, final String itemId,
            final String type, final String xml, String[] extras) {
        final String[] extraValues = new String[4];
        for (int i = 0; i < extraValues.length; i++) {
            if (extras != null && extras.length > i) {
                extraValues[i] = extras[i];
            } else {
                extraValues[i] = null;
            }
        }
        String sql = "UPDATE " + tableName + " SET EXTRA_1 = ?, EXTRA_2 = ?, EXTRA_3 = ?, EXTRA_4 = ?, INFO_VALUE = ? WHERE "
                + "SCHEMA_ID = ? AND ITEM_ID = ? AND INFO_TYPE = ?";
        // The LOB callback returns the update count as an Integer, which decides whether to
        // insert.
        Integer rows = (Integer) getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(lobH) {

            @Override
            protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException {
                ps.setString(1, extraValues[0]);
                ps.setString(2, extraValues[1]);
                ps.setString(3, extraValues[2]);
                ps.setString(4, extraValues[3]);
                lobCreator.setClobAsString(ps, 5, xml);
                ps.setString(6, schemaId);
                ps.setString(7, itemId);
                ps.setString(8, type);
            }
        });
        // Zero rows means no row exists for this key, so the same values are inserted with the key
        // columns first.
        if (rows == 0) {
            sql = "INSERT INTO " + tableName + " (SCHEMA_ID, ITEM_ID, INFO_TYPE, EXTRA_1, EXTRA_2, EXTRA_3, EXTRA_4, INFO_VALUE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(lobH) {

                @Override
                protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException {
                    ps.setString(1, schemaId);
                    ps.setString(2, itemId);
                    ps.setString(3, type);
                    ps.setString(4, extraValues[0]);
                    ps.setString(5, extraValues[1]);
                    ps.setString(6, extraValues[2]);
                    ps.setString(7, extraValues[3]);
                    lobCreator.setClobAsString(ps, 8, xml);

                }
            });
        }
    }

    /**
     * Maps an IJC_SCHEMA row by column name into an IjcSchemaDto, reading ITEM_VALUE through the
     * inherited CLOB helper and the class's LOB handler.
     */
    private final class IJCSchemaRowMapper extends RowMapperWithOptimizedClob<IjcSchemaDto> {

        public IJCSchemaRowMapper() {
        }

        @Override
        public IjcSchemaDto mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            String schemaId = resultSet.getString("SCHEMA_ID");
            String itemId = resultSet.getString("ITEM_ID");
            String genericType = resultSet.getString("GENERIC_TYPE");
            String implType = resultSet.getString("IMPL_TYPE");
            String parentId = resultSet.getString("PARENT_ID");
            String info = getClobAsString(resultSet, "ITEM_VALUE", lobH);

            return new IjcSchemaDto(schemaId, itemId, genericType, implType, parentId, info);
        }
    }

    /**
     * The value goes at index 0 and EXTRA_1 to EXTRA_4 at 1 to 4. getSecurityInfo's marker check
     * and upgradeSecurityTemplates' copy of indexes 1 to 4 depend on this layout.
     */
    private final class InfoRowMapper extends RowMapperWithOptimizedClob<String[]> {

        public InfoRowMapper() {
        }

        @Override
        public String[] mapRow(ResultSet resultSet, int rowNum) throws SQLException {

            String extra1 = resultSet.getString("EXTRA_1");
            String extra2 = resultSet.getString("EXTRA_2");
            String extra3 = resultSet.getString("EXTRA_3");
            String extra4 = resultSet.getString("EXTRA_4");
            String info = getClobAsString(resultSet, "INFO_VALUE", lobH);

            return new String[]{info, extra1, extra2, extra3, extra4};
        }
    }

    /**
     * Returns true whenever the table is in the given list, even if the drop then fails, because
     * failures are only logged.
     */
    private boolean deleteTableIfPresent(String[] currentTables, String tableName) {
        String sql;
        boolean exists = tableExists(currentTables, tableName);
        if (exists) {
            sql = "drop table " + tableName;
            executeDDL(sql, false);
            LOG.log(Level.INFO, "Dropped table {0}", tableName);
        }
        return exists;
    }

    private boolean tableExists(String[] currentTables, String tableName) {
        boolean exists = false;
        for (String currentTable : currentTables) {
            if (tableName.equalsIgnoreCase(currentTable)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * With throwOnFail false, any RuntimeException from the platform is swallowed and only its
     * message is logged at INFO; with true it is rethrown unchanged.
     */
    private void executeDDL(String sql, boolean throwOnFail) {
        try {
            platform.executeDDL(sql, false);
        } catch (RuntimeException ex) {
            if (throwOnFail) {
                throw ex;
            }
            // just log the info
            LOG.log(Level.INFO, "Failed to execute DDL: {0}\n{1}", new Object[]{sql, ex.getMessage()});
        }
    }

    /**
     * Security counts as enabled when a SECURITY_CONFIGURATION row exists whose item id equals the
     * schema id. The check reads, decrypts and upgrades the row just to test that it exists.
     */
    @Override
    public boolean isSecurityEnabled(String schemaID) {
        String[] info = getSecurityInfo(schemaID, schemaID, SECURITY_CONFIGURATION_PERSISTENCE_KEY);
        return info != null;
    }

    /**
     * INFO_TYPE value of the schema-level security configuration row.
     */
    public static final String SECURITY_CONFIGURATION_PERSISTENCE_KEY = "SECURITY_CONFIGURATION";

    /**
     * Make sure we persist the effectively applied security descriptor
     *
     * @return a mapping of schemaIDs with their upgraded/unupgraded security
     * descriptor
     */
    @Override
    public HashMap<String, List<String>> upgradeSecurityTemplates() {

        Set<String> schemaIDs = this.getAllSchemas().keySet();

        HashMap<String, List<String>> xmlDescriptors = new HashMap<String, List<String>>(schemaIDs.size());
        Iterator<String> it = schemaIDs.iterator();
        while (it.hasNext()) {
            ArrayList<String> descriptors = new ArrayList<String>(2);
            String schemaID = it.next();
            // isSecurityEnabled already reads the row once; the read below repeats it with
            // withUpgrade false to get the form before upgrade.
            boolean needUpgrade = isSecurityEnabled(schemaID);
            if (needUpgrade) {
                LOG.log(Level.INFO, "Upgrading Security description for Schema identified as {0}", schemaID);
                String[] securityXML = getSecurityInfo(schemaID, schemaID, SECURITY_CONFIGURATION_PERSISTENCE_KEY,
                        false);
                if (securityXML != null) {
                    descriptors.add(securityXML[0]);
                    securityXML[0] = SecurityXMLUpgrader.get().upgrade(securityXML[0], schemaID);
                    descriptors.add(securityXML[0]);
                    xmlDescriptors.put(schemaID, descriptors);
                    String[] extras = new String[4];
                    // The copy takes indexes 1 to 4 of the security row, which are EXTRA_1 to
                    // EXTRA_4, so all four extras are written back unchanged.
                    extras = Arrays.copyOfRange(securityXML, 1, extras.length + 1);
                    // Writing back through updateSecurityInfo encrypts the XML again and sets the
                    // marker in extras[1] again, so the row stays encrypted after the upgrade.
                    this.updateSecurityInfo(schemaID, schemaID, SECURITY_CONFIGURATION_PERSISTENCE_KEY,
                            securityXML[0], extras);
                }
            }
        }
        return xmlDescriptors;
    }

    /**
     * Replaces distinct values with pick list fields.
     *
     * @param env the environment of the upgrade
     */
    @Override
    public void replaceDistinctValuesWithPickList63(DFEnvironmentRO env) {
        // Delegates to the 6.2 to 6.3 upgrade routine with this DAO's template and LOB handler.
        Upgrade62to63.replaceDistinctValuesWithPickList(getJdbcTemplate(), lobH, env);
    }

    /**
     * Returns each stored authority string wrapped in a SimpleGrantedAuthority, mapped to its
     * description in query order. A repeated authority keeps its first position but takes the
     * later description.
     */
    @Override
    public Map<GrantedAuthority, String> getAuthorities() {
        Map<GrantedAuthority, String> results = getJdbcTemplate().query(
                platform.sqlSelectFromIjcAuthorities(),
                new ResultSetExtractor<Map<GrantedAuthority, String>>() {

                    @Override
                    public Map<GrantedAuthority, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<GrantedAuthority, String> results = new LinkedHashMap<GrantedAuthority, String>();
                        while (rs.next()) {
                            String auth = rs.getString(1);
                            String desc = rs.getString(2);
                            GrantedAuthority ga = new SimpleGrantedAuthority(auth);
                            results.put(ga, desc);
                        }
                        return results;
                    }
                });
        return results;
    }

}
