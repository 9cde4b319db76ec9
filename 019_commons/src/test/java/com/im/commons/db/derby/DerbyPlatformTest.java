/*
 * Checks that connection properties select the Derby data source factory and platform, and that an
 * unknown URL yields neither. The class creates one in-memory database once, with table T1, view
 * V1 and sequence S1. The tests read these back as schema, table, column, index and sequence
 * information. Other tests create T2 and T3 themselves and change them through the platform's DDL
 * and DML builders. The static data source, platform and template are set only in connect and are
 * shared by every test, so the tests must not depend on each other's tables.
 */
package com.im.commons.db.derby;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.InitializationException;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.SQLSelectElement;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.*;

/**
 * Connection properties to a platform on embedded Derby, and the platform's jobs on a real table.
 */
public class DerbyPlatformTest {

    /**
     * Opened in connect and closed in close; every test uses the same connection pool.
     */
    private static BaseDataSource ds;
    private static DatabasePlatform platform;
    private static JdbcTemplate jt;

    @BeforeClass
    public static void connect() throws Exception {
        Properties p = new Properties();
        p.setProperty("database.url", "jdbc:derby:memory:commonsPlatform;create=true");
        p.setProperty("database.schema", "APP");
        DataSourceFactory f = DataSourceFactory.findDataSourceFactory(p);
        assertTrue(f instanceof DerbyDataSourceFactory);
        ds = f.createDataSource(p);
        platform = AbstractDatabasePlatform.create(ds);
        assertTrue(platform instanceof DerbyDatabasePlatform);
        jt = platform.getJdbcTemplate();
        // The doubled quote in 'it''s' is an escaped quote inside the SQL literal, so the stored
        // default is it's.
        jt.execute("CREATE TABLE T1 (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(40) DEFAULT 'it''s', N DECIMAL(10,2))");
        jt.execute("CREATE VIEW V1 AS SELECT ID FROM T1");
        jt.execute("CREATE SEQUENCE S1");
    }

    @AfterClass
    public static void close() throws Exception {
        ds.close();
    }

    @Test
    public void unknownUrlFindsNoFactoryAndNoPlatform() {
        Properties p = new Properties();
        p.setProperty("database.url", "jdbc:nosuchdb://x");
        // An unmatched URL makes findDataSourceFactory return null instead of throwing.
        assertNull(DataSourceFactory.findDataSourceFactory(p));
        BaseDataSource other = new BaseDataSource();
        other.setDriverClassName("org.example.Driver");
        other.setUrl("jdbc:nosuchdb://x");
        try {
            // A platform for an unrecognised URL must fail with InitializationException, and its
            // message must include the URL.
            AbstractDatabasePlatform.create(other);
            fail();
        } catch (InitializationException ex) {
            assertTrue(ex.getMessage().contains("jdbc:nosuchdb://x"));
        }
    }

    @Test
    public void listsSchemasTablesViewsAndSequences() {
        assertEquals("APP", platform.getDefaultSchemaName());
        assertTrue(platform.getSchemaNames().contains("APP"));
        assertTrue(Arrays.asList(platform.getTableNames("APP")).contains("T1"));
        // The lower-case "app" still finds V1 in schema APP.
        assertEquals(Arrays.asList("V1"), Arrays.asList(platform.getViewNames("app")));
        List<DBSequenceInfo> seqs = platform.buildSequenceInfo("APP");
        // Sequence names come back qualified by their schema, as "APP.S1".
        assertEquals("APP.S1", seqs.get(0).getSequenceName());
    }

    @Test
    public void readsTableInfoWithColumnTypesDefaultsAndKey() {
        // The lower-case table "t1" and, below, the column "id" still resolve to T1 and ID.
        DBTableInfo ti = platform.buildTableInfo("APP", "t1", null, DFFeedback.DEV_NULL);
        assertEquals(DBTableInfo.Type.TABLE, ti.getType());
        assertEquals(Arrays.asList("ID"), ti.getPrimaryKeyColumns());
        DBColInfo id = ti.getColumn("id");
        assertTrue(id.isRequired());
        assertEquals(ColumnSQLType.INTEGER, id.getColumnType());
        DBColInfo name = ti.getColumn("NAME");
        assertEquals("VARCHAR(40)", name.getColumnDefinition());
        // The default comes back as plain text, without the surrounding quotes and with the
        // doubled quote reduced to one.
        assertEquals("it's", name.getDefaultValue());
        assertFalse(name.isRequired());
        assertEquals("DECIMAL(10,2)", ti.getColumn("N").getColumnDefinition());
        Map<String, DBTableInfo> all = platform.buildTableInfosEager("APP", DFFeedback.DEV_NULL);
        // buildTableInfosEager keys its map by schema-qualified name and includes views as well as
        // tables.
        assertEquals(DBTableInfo.Type.VIEW, all.get("APP.V1").getType());
    }

    @Test
    public void ddlChangesTheTable() {
        jt.execute("CREATE TABLE T2 (ID INTEGER)");
        // Adds the INTEGER column C with default 7 to T2; the default is read back as the text
        // "7".
        platform.executeDDL(platform.sqlAddColumn("APP.T2", "C", "java.lang.Integer", "INTEGER", "INTEGER", "7", false), false);
        assertEquals("7", column("T2", "C").getDefaultValue());
        // Passing null as the new default removes it, so the column then reports no default.
        platform.executeDDL(platform.sqlAlterColumnDefault(new SchemaQualifiedName("APP", "T2"), "C", String.class, "VARCHAR", "VARCHAR(5)", null, false), false);
        assertNull(column("T2", "C").getDefaultValue());
        platform.executeDDL(platform.sqlAlterColumnRequired("APP.T2", "C", "INTEGER", "INTEGER", null, true), false);
        assertTrue(column("T2", "C").isRequired());
        // The flags pair with the columns by position: C is ascending and ID descending, so the
        // second reported column must not be ascending.
        platform.executeDDL(platform.sqlAddIndex("IX_T2", null, "APP.T2", new String[]{"C", "ID"}, new boolean[]{true, false}), false);
        DBIndexInfo ix = platform.buildIndexInfosForTable("APP", "T2").get(0);
        assertEquals("IX_T2", ix.getName());
        assertFalse(ix.getColumns()[1].isAscending());
        platform.executeDDL(platform.sqlRebuildIndex("APP.T2", "IX_T2"), false);
        platform.executeDDL(platform.sqlDropIndex("APP.T2", "IX_T2"), false);
        // After the drop, T2 has no index left.
        assertTrue(platform.buildIndexInfosForTable("APP", "T2").isEmpty());
    }

    @Test
    public void insertsDefaultsAndSelectsByIdList() {
        // ID is filled by the identity, and "Mixed" is a quoted mixed-case identifier that later
        // SQL must quote too.
        jt.execute("CREATE TABLE T3 (ID INTEGER GENERATED BY DEFAULT AS IDENTITY, \"Mixed\" VARCHAR(10) DEFAULT 'd')");
        // Each call inserts a row using only defaults, leaving ID to the identity, so both rows
        // get "Mixed" = 'd'.
        jt.update(platform.sqlInsertRowDefaults(new SchemaQualifiedName("APP", "T3"), new String[]{"ID"}));
        jt.update(platform.sqlInsertRowDefaults(new SchemaQualifiedName("APP", "T3"), new String[]{"ID"}));
        SQLElementFactory f = new SQLElementFactory(platform.getDBInfo());
        TableDefinition t3 = new TableDefinition(new SchemaQualifiedName("APP", "T3"));
        List<SQLSelectElement> cols = Arrays.<SQLSelectElement>asList(f.createSelectColumn(t3, "Mixed", Types.VARCHAR, SQLJoin.NO_JOIN));
        // Of the two rows, only the one with ID 2 matches the list 2, 3, so the result is the
        // single value "d".
        String sql = f.sqlSelectInList(cols, new TableColumn(t3, "ID", Types.INTEGER), Arrays.asList(2, 3)).generateSql();
        assertEquals(Arrays.asList("d"), jt.queryForList(sql, String.class));
        // values in an IN list are written as literals, their quotes doubled
        jt.update("UPDATE T3 SET \"Mixed\" = 'it''s' WHERE ID = 2");
        // The literal it's is written with its quote doubled; it matches the row just updated, and
        // "y" matches nothing.
        sql = f.sqlSelectInList(cols, new TableColumn(t3, "Mixed", Types.VARCHAR), Arrays.asList("it's", "y")).generateSql();
        assertEquals(Arrays.asList("it's"), jt.queryForList(sql, String.class));
        // With null as the third argument, the update affects both rows, as the count of 2 shows.
        assertEquals(2, jt.update(platform.sqlUpdateRow(new SchemaQualifiedName("APP", "T3"), "\"Mixed\" = ?", null), "x"));
        // getInClause(1) gives a one-placeholder condition bound to 1, so only the row with ID 1
        // is deleted.
        assertEquals(1, jt.update(platform.sqlDeleteRow("APP.T3", "ID " + platform.getInClause(1)), 1));
    }

    /**
     * The returned map is keyed by the table name as passed; the first entry of that table's list
     * is the requested column.
     */
    private static DBColInfo column(String table, String col) {
        return platform.buildColumnInfos("APP", table, col).get(table).get(0);
    }
}
