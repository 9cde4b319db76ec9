/*
 * Checks the SQL Server database platform without a live server. A class-level setup resolves the
 * data source factory, the data source and the platform from two connection properties, and keeps
 * the platform in a static field that all tests share. Each test then compares the generated T-SQL
 * text, or the default cleaning and literal writing of SqlServerDbInfo, with exact expected
 * strings.
 */
package com.beldetia.ijc.db.sqlserver;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.util.SchemaQualifiedName;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * No SQL Server runs here: the platform is found from the connection properties, and the T-SQL
 * it builds is checked as text.
 */
public class SqlServerPlatformTest {

    /**
     * Set once in create() and shared by all tests, so no test may replace it.
     */
    private static DatabasePlatform platform;

    @BeforeClass
    public static void create() throws Exception {
        Properties p = new Properties();
        p.setProperty("database.url", "jdbc:sqlserver://localhost:1433;databaseName=ijc");
        p.setProperty("database.schema", "DBO");
        // The factory is chosen from the properties, and the jdbc:sqlserver URL must select
        // SqlServerDataSourceFactory, as the next assertion checks.
        DataSourceFactory f = DataSourceFactory.findDataSourceFactory(p);
        assertTrue(f instanceof SqlServerDataSourceFactory);
        BaseDataSource ds = f.createDataSource(p);
        assertEquals(DBType.SQLSERVER, ds.getDbType());
        platform = AbstractDatabasePlatform.create(ds);
        assertTrue(platform instanceof SqlServerDatabasePlatform);
        // The schema property comes back unchanged as the default schema, with its upper case
        // kept.
        assertEquals("DBO", platform.getDefaultSchemaName());
    }

    @Test
    public void buildsColumnDdl() {
        // A null default with false as the last argument adds the column as NULL. This text ends
        // with a semicolon, while the ALTER COLUMN text below has none.
        assertEquals("ALTER TABLE DBO.T ADD C VARCHAR(10) NULL;",
                platform.sqlAddColumn("DBO.T", "C", "java.lang.String", "VARCHAR", "VARCHAR(10)", null, false));
        // Here true as the last argument gives NOT NULL, and the native type INT is written as the
        // column type.
        assertEquals("ALTER TABLE DBO.T ALTER COLUMN C INT NOT NULL",
                platform.sqlAlterColumnRequired("DBO.T", "C", "integer", "INT", null, true));
        // quotes in names are doubled inside the script's string literals
        String sql = platform.sqlAlterColumnDefault("DBO.T'x", "C'", "VARCHAR", "VARCHAR(10)", "'v'", false);
        // The script holds the names in T-SQL variables, so the quote in DBO.T'x is doubled to
        // 'DBO.T''x' inside the literal.
        assertTrue(sql, sql.startsWith("DECLARE @tableName VARCHAR(MAX)\nSET @tableName = 'DBO.T''x'\n"));
        assertTrue(sql, sql.contains("SET @columnName = 'C'''\n"));
        // Any existing default constraint is dropped through a dynamic EXEC before the new default
        // is added. The final ALTER TABLE writes the names unescaped and puts the value 'v' inside
        // DEFAULT(...).
        assertTrue(sql, sql.endsWith("IF @ConstraintName IS NOT NULL\n EXEC('ALTER TABLE '+@tableName+' DROP CONSTRAINT ' + @ConstraintName);"
                + "ALTER TABLE \nDBO.T'x ADD DEFAULT('v') FOR C'"));
        // A null default produces only the drop part, with no ADD DEFAULT clause.
        assertFalse(platform.sqlAlterColumnDefault("DBO.T", "C", "VARCHAR", "VARCHAR(10)", null, false).contains("ADD DEFAULT"));
    }

    @Test
    public void buildsIndexAndRowSql() {
        // The index name is passed as DBO.IX but written without its schema. In the boolean array,
        // true gives ASC and false gives DESC.
        assertEquals("CREATE INDEX IX ON DBO.T (A ASC, B DESC)",
                platform.sqlAddIndex("DBO.IX", null, "DBO.T", new String[]{"A", "B"}, new boolean[]{true, false}));
        // The arguments here are table first and index second, the reverse of sqlAddIndex.
        assertEquals("DROP INDEX IX ON DBO.T", platform.sqlDropIndex("DBO.T", "DBO.IX"));
        assertEquals("ALTER INDEX IX ON DBO.T REBUILD", platform.sqlRebuildIndex("DBO.T", "IX"));
        // The ID column does not appear in the text, because every column takes its default.
        assertEquals("INSERT INTO DBO.T DEFAULT VALUES", platform.sqlInsertRowDefaults(new SchemaQualifiedName("DBO", "T"), new String[]{"ID"}));
        assertEquals("GETDATE()", platform.sqlNow());
    }

    @Test
    public void cleansDefaultsAndWritesLiterals() {
        SqlServerDbInfo info = new SqlServerDbInfo("\"");
        // The metadata default is trimmed, its parentheses are stripped and its doubled quote is
        // undone, so " ('it''s') " becomes it's.
        assertEquals("it's", info.prepareDefaultFromDatabaseMetadata(" ('it''s') ", ColumnSQLType.VARCHAR));
        // Both pairs of parentheses are removed for an integer, so ((5)) gives 5.
        assertEquals("5", info.prepareDefaultFromDatabaseMetadata("((5))", ColumnSQLType.INTEGER));
        // For OTHER, the function-call default is kept exactly as written, parentheses included.
        assertEquals("(getdate())", info.prepareDefaultFromDatabaseMetadata("(getdate())", ColumnSQLType.OTHER));
        // Boolean true is written as the BIT literal 1.
        assertEquals("1", info.convertAndWriteVariable("java.lang.Boolean", ColumnSQLType.BIT, "true"));
        // Strings are quoted, and each inner quote is doubled.
        assertEquals("'it''s'", info.convertAndWriteVariable("java.lang.String", ColumnSQLType.VARCHAR, "it's"));
        // The first native type offered for INTEGER has the definition INT.
        assertEquals("INT", info.availableNativeTypesForColumnType("INTEGER")[0].columnDefinition());
    }
}
