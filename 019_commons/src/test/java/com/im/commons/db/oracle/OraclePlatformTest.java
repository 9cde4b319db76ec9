package com.im.commons.db.oracle;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.spi.ijc.db.derby.DerbySqlTemplatesProvider;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.GenericColumnType;
import java.sql.Types;
import java.util.Properties;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * No Oracle server runs here: the platform is found from the connection properties, and the SQL
 * it builds and the types of its database info are checked as text.
 */
public class OraclePlatformTest {

    @Test
    public void urlFindsPlatformThatBuildsOracleDdl() throws Exception {
        Properties p = new Properties();
        p.setProperty("database.url", "jdbc:oracle:thin:@//localhost:1521/FREEPDB1");
        p.setProperty("database.schema", "IJC");
        DataSourceFactory f = DataSourceFactory.findDataSourceFactory(p);
        assertTrue(f instanceof OracleDataSourceFactory);
        BaseDataSource ds = f.createDataSource(p);
        assertEquals(DBType.ORACLE, ds.getDbType());
        OracleDatabasePlatform platform = (OracleDatabasePlatform) AbstractDatabasePlatform.create(ds);
        assertEquals("IJC", platform.getDefaultSchemaName());
        assertEquals("ALTER TABLE IJC.T MODIFY (C NOT NULL)", platform.sqlAlterColumnRequired("IJC.T", "C", "NUMBER", "NUMBER(10)", null, true));
        assertEquals("ALTER TABLE IJC.T MODIFY (C NULL)", platform.sqlAlterColumnRequired("IJC.T", "C", "NUMBER", "NUMBER(10)", null, false));
        assertEquals("ALTER TABLE IJC.T MODIFY (C DEFAULT 'v')", platform.sqlAlterColumnDefault("IJC.T", "C", "VARCHAR2", "VARCHAR2(5 CHAR)", "'v'", false));
        assertEquals("ALTER TABLE IJC.T MODIFY (C DEFAULT NULL)", platform.sqlAlterColumnDefault("IJC.T", "C", "VARCHAR2", "VARCHAR2(5 CHAR)", null, false));
        assertTrue(platform.sqlSelectSequenceNames().contains("FROM ALL_SEQUENCES WHERE SEQUENCE_OWNER = ?"));
    }

    @Test
    public void mapsOracleTypes() {
        DBDatabaseInfo info = new OracleDbInfo("\"", false, false);
        assertTrue(info.supportsOperation(DBDatabaseInfo.DatabaseOperation.SEQUENCES));
        assertFalse(info.supportsOperation(DBDatabaseInfo.DatabaseOperation.AUTOINCREMENT));
        assertEquals("NUMBER(10)", info.availableNativeTypesForColumnType(GenericColumnType.INTEGER.getId())[0].columnDefinition());
        assertEquals("VARCHAR2(200 CHAR)", info.availableNativeTypesForColumnType(GenericColumnType.TEXT.getId())[0].columnDefinition());
        // columns as the driver reports them
        assertEquals("NUMBER(10)", info.nativeType(Types.NUMERIC, "NUMBER", 10, 0).columnDefinition());
        assertEquals("NUMBER(15,5)", info.nativeType(Types.NUMERIC, "NUMBER", 15, 5).columnDefinition());
        assertEquals("NUMBER", info.nativeType(Types.NUMERIC, "NUMBER", 0, -127).columnDefinition());
        assertEquals(ColumnSQLType.VARCHAR2, info.nativeType(Types.VARCHAR, "VARCHAR2", 40, 0).getColumnType());
        assertEquals("0", info.convertAndWriteVariable("java.lang.Boolean", ColumnSQLType.NUMBER, "false"));
    }

    /** The metadata DAOs' templates: Oracle's, with the keys of the others. */
    @Test
    public void urlFindsTemplatesThatAreOracleSql() throws Exception {
        SqlTemplates t = SqlTemplates.get(DbHandle.forUri("jdbc:oracle:thin:@//localhost:1521/FREEPDB1"));
        assertEquals("REGEXP_SUBSTR(DATA, 'xAttr-list-size=\"([^\"]*)\"', 1, 1, NULL, 1) AS DATA_SIZE",
                t.getSql("sql-get-extra-arg", null, "xAttr-list-size", "DATA_SIZE"));
        String insert = t.getSql("sql-insert-into-ijc-custom-items", null, "IJC_CUSTOM_ITEMS", "IJC_CUSTOM_ITEMS", "SYSDATE", "SYSDATE", 99);
        assertTrue(insert, insert.contains(" VALUES (COALESCE(CAST(? AS INTEGER), (SELECT COALESCE(MAX(ITEM_INDEX) + 1, 0) FROM IJC_CUSTOM_ITEMS WHERE"));
        assertEquals(new DerbySqlTemplatesProvider().getTemplates().keySet(), new OracleSqlTemplatesProvider().getTemplates().keySet());
    }

    /** The platform's DDL over a Derby connection, which only supplies the identifier quote. */
    @Test
    public void logTablesHaveNoBigint() throws Exception {
        Properties p = new Properties();
        p.setProperty("database.url", "jdbc:derby:memory:commonsOracle;create=true");
        BaseDataSource ds = DataSourceFactory.findDataSourceFactory(p).createDataSource(p);
        try {
            DatabasePlatformX platform = new OracleDatabasePlatform(ds);
            assertFalse(platform.getDBInfo().isCartridgeInstalled());
            String sql = platform.sqlCreateIJCInvocationLogTable() + platform.sqlCreateIJCChangesLogTable();
            assertFalse(sql, sql.contains("BIGINT"));
            assertTrue(sql, sql.contains("DURATION NUMBER(19), DESCRIPTION VARCHAR2(4000)"));
        } finally {
            ds.close();
        }
    }
}
