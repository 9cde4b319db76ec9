/*
 * Exercises the Oracle support without a server. The factory and platform are found from an Oracle
 * URL, and the ALTER TABLE statements they build are compared as exact text. OracleDbInfo is
 * checked for the operations it supports and for how driver-reported types map to column
 * definitions. The SQL templates found by URL are checked for Oracle syntax and for having the
 * same keys as the Derby set. Last, a platform built over mocked JDBC objects captures every
 * statement that executeDDL sends for the two log tables.
 */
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
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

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
        // With only the URL and schema properties set, the data source's type must come out as
        // ORACLE.
        assertEquals(DBType.ORACLE, ds.getDbType());
        OracleDatabasePlatform platform = (OracleDatabasePlatform) AbstractDatabasePlatform.create(ds);
        assertEquals("IJC", platform.getDefaultSchemaName());
        // Making a column required or not gives MODIFY with NOT NULL or NULL. A null default gives
        // DEFAULT NULL instead of being left out.
        assertEquals("ALTER TABLE IJC.T MODIFY (C NOT NULL)", platform.sqlAlterColumnRequired("IJC.T", "C", "NUMBER", "NUMBER(10)", null, true));
        assertEquals("ALTER TABLE IJC.T MODIFY (C NULL)", platform.sqlAlterColumnRequired("IJC.T", "C", "NUMBER", "NUMBER(10)", null, false));
        assertEquals("ALTER TABLE IJC.T MODIFY (C DEFAULT 'v')", platform.sqlAlterColumnDefault("IJC.T", "C", "VARCHAR2", "VARCHAR2(5 CHAR)", "'v'", false));
        assertEquals("ALTER TABLE IJC.T MODIFY (C DEFAULT NULL)", platform.sqlAlterColumnDefault("IJC.T", "C", "VARCHAR2", "VARCHAR2(5 CHAR)", null, false));
        // Sequence names are read from ALL_SEQUENCES, with the owner bound as a parameter.
        assertTrue(platform.sqlSelectSequenceNames().contains("FROM ALL_SEQUENCES WHERE SEQUENCE_OWNER = ?"));
    }

    @Test
    public void mapsOracleTypes() {
        DBDatabaseInfo info = new OracleDbInfo("\"", false, false);
        assertTrue(info.supportsOperation(DBDatabaseInfo.DatabaseOperation.SEQUENCES));
        assertFalse(info.supportsOperation(DBDatabaseInfo.DatabaseOperation.AUTOINCREMENT));
        // The first native type offered for a generic type is taken as its default: NUMBER(10) for
        // integers and VARCHAR2(200 CHAR) for text.
        assertEquals("NUMBER(10)", info.availableNativeTypesForColumnType(GenericColumnType.INTEGER.getId())[0].columnDefinition());
        assertEquals("VARCHAR2(200 CHAR)", info.availableNativeTypesForColumnType(GenericColumnType.TEXT.getId())[0].columnDefinition());
        // columns as the driver reports them
        assertEquals("NUMBER(10)", info.nativeType(Types.NUMERIC, "NUMBER", 10, 0).columnDefinition());
        // Precision 10 with scale 0 gives NUMBER(10), 15 with 5 gives NUMBER(15,5), and 0 with
        // -127 gives a bare NUMBER.
        assertEquals("NUMBER(15,5)", info.nativeType(Types.NUMERIC, "NUMBER", 15, 5).columnDefinition());
        assertEquals("NUMBER", info.nativeType(Types.NUMERIC, "NUMBER", 0, -127).columnDefinition());
        assertEquals(ColumnSQLType.VARCHAR2, info.nativeType(Types.VARCHAR, "VARCHAR2", 40, 0).getColumnType());
        // A Boolean false written for a NUMBER column becomes the text "0".
        assertEquals("0", info.convertAndWriteVariable("java.lang.Boolean", ColumnSQLType.NUMBER, "false"));
    }

    /** The metadata DAOs' templates: Oracle's, with the keys of the others. */
    @Test
    public void urlFindsTemplatesThatAreOracleSql() throws Exception {
        SqlTemplates t = SqlTemplates.get(DbHandle.forUri("jdbc:oracle:thin:@//localhost:1521/FREEPDB1"));
        // getSql fills the template's placeholders with the arguments after the null, here the
        // attribute name and the column alias.
        assertEquals("REGEXP_SUBSTR(DATA, 'xAttr-list-size=\"([^\"]*)\"', 1, 1, NULL, 1) AS DATA_SIZE",
                t.getSql("sql-get-extra-arg", null, "xAttr-list-size", "DATA_SIZE"));
        String insert = t.getSql("sql-insert-into-ijc-custom-items", null, "IJC_CUSTOM_ITEMS", "IJC_CUSTOM_ITEMS", "SYSDATE", "SYSDATE", 99);
        // The bound index is used when it is given. If it is null, the value becomes one more than
        // the current maximum ITEM_INDEX, or 0 when no row matches.
        assertTrue(insert, insert.contains(" VALUES (COALESCE(CAST(? AS INTEGER), (SELECT COALESCE(MAX(ITEM_INDEX) + 1, 0) FROM IJC_CUSTOM_ITEMS WHERE"));
        // Equal key sets mean every template name defined for Derby also exists for Oracle, and
        // the other way round.
        assertEquals(new DerbySqlTemplatesProvider().getTemplates().keySet(), new OracleSqlTemplatesProvider().getTemplates().keySet());
    }

    /**
     * The log tables' DDL as executeDDL sends it (to a connection that runs nothing): the table with
     * no BIGINT, its sequence, and its trigger's PL/SQL whole.
     */
    @Test
    public void logTablesAreMadeWithTheSequencesAndTriggersTheDropNames() throws Exception {
        BaseDataSource ds = Mockito.mock(BaseDataSource.class);
        // Deep stubs make calls on the connection return mocks, so only createStatement needs an
        // explicit stub. Execute on the mocked statement runs nothing.
        Connection con = Mockito.mock(Connection.class, Mockito.RETURNS_DEEP_STUBS);
        Statement st = Mockito.mock(Statement.class);
        Mockito.when(ds.getConnection()).thenReturn(con);
        Mockito.when(con.createStatement()).thenReturn(st);
        DatabasePlatformX platform = new OracleDatabasePlatform(ds);
        assertFalse(platform.getDBInfo().isCartridgeInstalled());
        platform.executeDDL(platform.sqlCreateIJCInvocationLogTable(), false);
        platform.executeDDL(platform.sqlCreateIJCChangesLogTable(), false);
        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        // Two create calls yield six statements, because each log table is sent as a CREATE TABLE,
        // a CREATE SEQUENCE and a CREATE TRIGGER, in that order.
        Mockito.verify(st, Mockito.times(6)).execute(sql.capture());
        List<String> s = sql.getAllValues();
        assertTrue(s.get(0), s.get(0).startsWith("CREATE TABLE IJC_INVOCATION_LOG (ID INTEGER NOT NULL, ")
                && s.get(0).contains("DURATION NUMBER(19), DESCRIPTION VARCHAR2(4000)"));
        // The trigger sets ID from the sequence's NEXTVAL before each insert. Its PL/SQL block,
        // ending in END;, is sent as a single statement.
        assertEquals(List.of("CREATE SEQUENCE INVOCATION_LOG_SEQ", "CREATE TRIGGER INVOCATION_LOG_TRIGGER BEFORE INSERT ON"
                + " IJC_INVOCATION_LOG FOR EACH ROW BEGIN :NEW.ID := INVOCATION_LOG_SEQ.NEXTVAL; END;"), s.subList(1, 3));
        // The change log's Oracle DDL must not use the type BIGINT.
        assertTrue(s.get(3), s.get(3).startsWith("CREATE TABLE IJC_CHANGE_LOG (ID INTEGER NOT NULL, ") && !s.get(3).contains("BIGINT"));
        assertEquals(List.of("CREATE SEQUENCE CHANGE_LOG_SEQ", "CREATE TRIGGER CHANGE_LOG_TRIGGER BEFORE INSERT ON"
                + " IJC_CHANGE_LOG FOR EACH ROW BEGIN :NEW.ID := CHANGE_LOG_SEQ.NEXTVAL; END;"), s.subList(4, 6));
    }
}
