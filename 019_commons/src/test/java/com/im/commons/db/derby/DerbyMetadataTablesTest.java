/*
 * Builds every metadata table on an in-memory Derby database from the platform's own DDL, then
 * checks that each name from getMetaTableNamesSorted exists in the default schema. Next it runs
 * the platform's parameterised statements for the schema version, roles, users, authorities and
 * sharing against those tables, and reads results back. At the end it drops the tables in reverse
 * order. The data source comes from DataSourceFactory using only the URL property. The platform
 * made from it is cast to DatabasePlatformX to reach the metadata statements.
 */
package com.im.commons.db.derby;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import java.sql.Date;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.*;

/**
 * The program's metadata tables created on Derby with the platform's DDL, and its statements run
 * against them.
 */
public class DerbyMetadataTablesTest {

    @Test
    public void createsMetadataTablesAndRunsTheirStatements() throws Exception {
        Properties p = new Properties();
        // A memory URL with create=true makes a new database that lives only inside this JVM.
        p.setProperty("database.url", "jdbc:derby:memory:commonsMeta;create=true");
        BaseDataSource ds = DataSourceFactory.findDataSourceFactory(p).createDataSource(p);
        try {
            DatabasePlatformX x = (DatabasePlatformX) AbstractDatabasePlatform.create(ds);
            for (String sql : new String[]{x.sqlCreateIJCSchemaTable(), x.sqlCreateIJCUserTable(), x.sqlCreateIJCGenericsTableV512(),
                x.sqlCreateIJCGenericsSharingTable(), x.sqlCreateIJCItemUserTable(), x.sqlCreateIJCItemInfoTable(),
                x.sqlCreateIJCSecurityInfoTable(), x.sqlCreateIJCAuthoritiesTable(), x.sqlCreateIJCSchemaAuthoritiesTable(),
                x.sqlCreateSecurityTables(), x.sqlCreateSecurityTablesExternalConstraints(), x.sqlCreateIJCConnectStructureMappingTable(),
                x.sqlCreateIJCConnectCustomItemsTable(), x.sqlCreateIJCApiKeysTable(), x.sqlCreateFakeIJCViewsTable(),
                x.sqlCreateIJCInvocationLogTable(), x.sqlCreateIJCChangesLogTable()}) {
                x.executeDDL(sql, false);
            }
            // The list of expected meta tables and the create statements above must stay in step,
            // or this assertion names the missing table.
            String[] tables = x.getTableNames(x.getDefaultSchemaName());
            for (String t : x.getMetaTableNamesSorted()) {
                assertTrue(t, Arrays.asList(tables).contains(t));
            }
            JdbcTemplate jt = x.getJdbcTemplate();
            // The insert binds "Database", "V", "6.0". The update binds the new version first and
            // then the same two key values, so the read-back must be "6.1".
            jt.update(x.sqlSetDBSchemaVersion(true), "Database", "V", "6.0");
            jt.update(x.sqlSetDBSchemaVersion(false), "6.1", "Database", "V");
            assertEquals("6.1", jt.queryForObject(x.sqlGetDBSchemaVersion(), String.class, "Database", "V"));
            jt.update(x.getAddUserRoleSql(), "ROLE_USER", "users", 1);
            assertEquals("users", jt.queryForMap(x.sqlSelectFromIjcAuthorities()).get("DESCRIPTION"));
            // Explicit SQL types make the boolean, date and number bind as BOOLEAN, DATE and
            // SMALLINT rather than types inferred from the Java objects.
            jt.update(x.getAddUserSql(), new Object[]{"u", "pw", true, new Date(0), 30},
                    new int[]{Types.VARCHAR, Types.VARCHAR, Types.BOOLEAN, Types.DATE, Types.SMALLINT});
            jt.update(x.getAddAuthoritySql(), "u", "ROLE_USER");
            jt.update(x.getSetEnabledSql(), new Object[]{false, "u"}, new int[]{Types.BOOLEAN, Types.VARCHAR});
            assertEquals(Integer.valueOf(30), jt.queryForObject(x.getPasswordDaysSql(), Integer.class, "u"));
            // Exactly one row is deleted, the user "u" added above.
            assertEquals(1, jt.update(x.getDeleteUserSql(), "u"));
            jt.update(x.sqlInsertSharing(), "s", "c", "ROLE_USER", "READ");
            assertEquals("READ", jt.queryForMap(x.sqlQueryForCustomItemSharing(), "s", "c").get("PRIV"));
            for (String sql : x.sqlUpdateIJCViewsTable()) {
                x.executeDDL(sql, false);
            }
            // Drops run from the last sorted name back to the first, the reverse of the sorted
            // order.
            for (int i = x.getMetaTableNamesSorted().size() - 1; i >= 0; i--) {
                x.executeDDL(x.sqlDropTable(x.getMetaTableNamesSorted().get(i)), false);
            }
        } finally {
            // Closing in finally releases the data source even when an assertion or a statement
            // fails.
            ds.close();
        }
    }
}
