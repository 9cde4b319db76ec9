/*
 * Connects through the generic DataSourceFactory using connection settings from system properties,
 * or defaults. It creates a schema of its own, then reconnects with that schema as the default and
 * builds the platform over it. Setup creates table t1 with varied types and defaults, plus the
 * view v1. The tests check listing of schemas, tables and views, column metadata with defaults
 * read back without casts, the DDL the platform generates, and creation of the metadata tables.
 * ddlChangesTheTable alters t1 and inserts a row; the other tests read only columns it leaves
 * untouched.
 */
package com.beldetia.ijc.db.postgresql;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import java.util.Arrays;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.*;

/**
 * Connection properties to a platform on the PostgreSQL server, and the platform's jobs on a real
 * table in a schema of the test's own.
 */
public class PostgreSQLPlatformTest {

    /**
     * A unique schema name per run; base 36 keeps it lowercase, matching how PostgreSQL stores
     * unquoted names.
     */
    private static final String SCHEMA = "commons_pg_" + Long.toString(System.nanoTime(), 36);
    private static BaseDataSource ds;
    private static DatabasePlatform platform;
    private static JdbcTemplate jt;

    @BeforeClass
    public static void connect() throws Exception {
        Properties p = new Properties();
        p.setProperty("database.url", System.getProperty("ijc.test.pg.url", "jdbc:postgresql://localhost:5432/ijctest"));
        p.setProperty("database.username", System.getProperty("ijc.test.pg.user", "ijc"));
        p.setProperty("database.password", System.getProperty("ijc.test.pg.password", "ijc"));
        DataSourceFactory f = DataSourceFactory.findDataSourceFactory(p);
        // The factory is chosen from the properties, and for a PostgreSQL URL it must be the
        // PostgreSQL one.
        assertTrue(f instanceof PostgreSQLDataSourceFactory);
        ds = f.createDataSource(p);
        new JdbcTemplate(ds).execute("CREATE SCHEMA " + SCHEMA);
        // This first data source only creates the schema. The second one carries database.schema,
        // so the platform's default schema is the new one, as listsSchemasTablesAndViews asserts.
        ds.close();
        p.setProperty("database.schema", SCHEMA);
        ds = f.createDataSource(p);
        platform = AbstractDatabasePlatform.create(ds);
        assertTrue(platform instanceof PostgreSQLDatabasePlatform);
        jt = platform.getJdbcTemplate();
        // PostgreSQL stores string defaults with a cast appended, such as 'a::b'::character
        // varying. Putting "::" inside the literal checks that only the real cast is stripped.
        jt.execute("CREATE TABLE t1 (id SERIAL PRIMARY KEY, name VARCHAR(40) DEFAULT 'a::b', born TIMESTAMP DEFAULT '2020-01-02 03:04:05',"
                + " n NUMERIC(10,2) DEFAULT 1.5, ok BOOLEAN NOT NULL DEFAULT true, txt TEXT)");
        jt.execute("CREATE VIEW v1 AS SELECT id FROM t1");
    }

    @AfterClass
    public static void drop() throws Exception {
        // jt stays null if setup failed before the platform existed. CASCADE also removes t1, v1
        // and the metadata tables.
        if (jt != null) {
            jt.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
        ds.close();
    }

    @Test
    public void listsSchemasTablesAndViews() {
        assertFalse(platform.getDBInfo().isCartridgeInstalled());
        assertEquals(SCHEMA, platform.getDefaultSchemaName());
        assertTrue(platform.getSchemaNames().contains(SCHEMA));
        assertTrue(Arrays.asList(platform.getTableNames(SCHEMA)).contains("t1"));
        // Views are not listed among tables.
        assertFalse(Arrays.asList(platform.getTableNames(SCHEMA)).contains("v1"));
        // The schema name is passed in uppercase, so the lookup must not depend on its case; the
        // view comes back in lowercase as stored.
        assertEquals(Arrays.asList("v1"), Arrays.asList(platform.getViewNames(SCHEMA.toUpperCase())));
        // PostgreSQLDbInfo leaves sequences out
        assertFalse(platform.getDBInfo().supportsOperation(DBDatabaseInfo.DatabaseOperation.SEQUENCES));
        assertTrue(platform.buildSequenceInfo(SCHEMA).isEmpty());
    }

    @Test
    public void readsColumnsWithTypesAndCleanedDefaults() {
        // "T1" and "NAME" are asked in uppercase while the catalog holds lowercase names, so both
        // lookups ignore case.
        DBTableInfo ti = platform.buildTableInfo(SCHEMA, "T1", null, DFFeedback.DEV_NULL);
        assertEquals(Arrays.asList("id"), ti.getPrimaryKeyColumns());
        DBColInfo name = ti.getColumn("NAME");
        assertTrue(name instanceof PostgreDBColInfo);
        assertEquals("VARCHAR(40)", name.getColumnDefinition());
        // Read back as a bare value with the cast removed and the "::" inside the literal kept.
        assertEquals("a::b", name.getDefaultValue());
        assertEquals("2020-01-02 03:04:05", ti.getColumn("born").getDefaultValue());
        assertEquals("1.5", ti.getColumn("n").getDefaultValue());
        assertEquals("NUMERIC(10,2)", ti.getColumn("n").getColumnDefinition());
        assertTrue(ti.getColumn("ok").isRequired());
        // The boolean column's native type is reported under PostgreSQL's short name BOOL.
        assertEquals("BOOL", ti.getColumn("ok").getNativeType().getNativeType());
        // A SERIAL column is reported as INTEGER.
        assertEquals(ColumnSQLType.INTEGER, ti.getColumn("id").getColumnType());
        assertEquals("TEXT", ti.getColumn("txt").getColumnDefinition());
    }

    @Test
    public void ddlChangesTheTable() {
        String t = SCHEMA + ".t1";
        // The default contains an apostrophe, so the generated SQL must escape it. It reads back
        // unescaped as "it's".
        platform.executeDDL(platform.sqlAddColumn(t, "c", "java.lang.String", "VARCHAR", "VARCHAR(10)", "it's", false), false);
        assertEquals("it's", column("c").getDefaultValue());
        platform.executeDDL(platform.sqlAlterColumnDefault(new SchemaQualifiedName(SCHEMA, "t1"), "c", String.class, "varchar", "VARCHAR(10)", "x", false), false);
        assertEquals("x", column("c").getDefaultValue());
        // Making the column required also applies the given definition, widening it to
        // VARCHAR(20).
        platform.executeDDL(platform.sqlAlterColumnRequired(t, "c", "varchar", "VARCHAR(20)", null, true), false);
        assertTrue(column("c").isRequired());
        assertEquals("VARCHAR(20)", column("c").getColumnDefinition());
        platform.executeDDL(platform.sqlAddIndex(SCHEMA + ".ix_c", null, t, new String[]{"c"}, null), false);
        // The index was created with a schema-qualified name but is listed under its bare name,
        // ix_c.
        DBIndexInfo ix = platform.buildIndexInfosForTable(SCHEMA, "t1").stream().filter(i -> i.getName().equals("ix_c")).findFirst().get();
        assertEquals("c", ix.getColumns()[0].getColumnName());
        platform.executeDDL(platform.sqlRebuildIndex(t, SCHEMA + ".ix_c"), false);
        platform.executeDDL(platform.sqlDropIndex(t, SCHEMA + ".ix_c"), false);
        assertTrue(platform.buildIndexInfosForTable(SCHEMA, "t1").stream().noneMatch(i -> i.getName().equals("ix_c")));
        // c is now required but has the default 'x', so a row of defaults can be inserted. born's
        // default lies in the past, so the count against sqlNow() is 1.
        jt.update(platform.sqlInsertRowDefaults(new SchemaQualifiedName(SCHEMA, "t1"), new String[]{"id"}));
        assertEquals(Integer.valueOf(1), jt.queryForObject("SELECT count(*) FROM t1 WHERE born < " + platform.sqlNow(), Integer.class));
    }

    @Test
    public void createsTheMetadataTables() {
        DatabasePlatformX x = (DatabasePlatformX) platform;
        // The statements run in array order, so the external constraints come after the security
        // tables.
        for (String sql : new String[]{x.sqlCreateIJCSchemaTable(), x.sqlCreateIJCGenericsTableV512(), x.sqlCreateIJCAuthoritiesTable(),
            x.sqlCreateSecurityTables(), x.sqlCreateSecurityTablesExternalConstraints(), x.sqlCreateIJCApiKeysTable(),
            x.sqlCreateIJCInvocationLogTable()}) {
            x.executeDDL(sql, false);
        }
        DBTableInfo users = platform.buildTableInfo(SCHEMA, "IJC_SECURITY_USERS", null, DFFeedback.DEV_NULL);
        assertEquals(java.sql.Types.BIT, users.getColumn("ENABLED").getJdbcType());
        assertEquals(java.sql.Types.DATE, users.getColumn("PASSWORD_EXPIRES").getJdbcType());
        // Index 7 is the eighth column of IJC_SCHEMA in the order the platform lists it.
        assertEquals(java.sql.Types.VARCHAR, platform.buildColumnInfosForTable(SCHEMA, "IJC_SCHEMA").get(7).getJdbcType());
        // The version row is written with two key values and then read back with the same keys.
        jt.update(x.sqlSetDBSchemaVersion(true), "Database", "V", "6.0");
        assertEquals("6.0", jt.queryForObject(x.sqlGetDBSchemaVersion(), String.class, "Database", "V"));
        // The test passes only if a row that gives just INVOCATION_ID is accepted, so the log
        // table's other columns must allow that.
        jt.update("INSERT INTO IJC_INVOCATION_LOG (INVOCATION_ID) VALUES (?)", "i");
    }

    private static DBColInfo column(String col) {
        // Reads the column infos anew on every call, so changes made by earlier DDL are seen. The
        // name must match exactly, and get() throws NoSuchElementException if the column is
        // missing.
        return platform.buildColumnInfosForTable(SCHEMA, "t1").stream().filter(c -> c.getColumnName().equals(col)).findFirst().get();
    }
}
