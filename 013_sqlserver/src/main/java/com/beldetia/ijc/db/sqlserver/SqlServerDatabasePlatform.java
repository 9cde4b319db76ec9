/*
 * Generates SQL Server dialect statements for the shared platform layer, replacing the generic
 * ones where T-SQL differs: schema-free index names, separate default constraints, ALTER COLUMN
 * that restates the full definition, GETDATE() and DEFAULT VALUES inserts. Default values are
 * turned into SQL literals by the SqlServerDbInfo made in createDatabaseInfo. The typed
 * sqlAlterColumnDefault overload converts the default through that info object and then hands a
 * finished literal to the string overload. The sql* methods return statement text and do not run
 * it.
 */
package com.beldetia.ijc.db.sqlserver;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * JDBC-aware SQL Server Database Platform.
 */
public final class SqlServerDatabasePlatform extends AbstractDatabasePlatform {
    
    public SqlServerDatabasePlatform(BaseDataSource bds) {
        super(bds);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String dbIdentifierQuoteString) {
        // The quote string goes to the info object, which also renders the default-value literals
        // used below.
        return new SqlServerDbInfo(dbIdentifierQuoteString);
    }

    @Override
    protected void readPropertyTables(Set<String> tables, ResultSet rs)
            throws SQLException {
        // Tables are read together with their schema, in line with SqlServerDbInfo reporting
        // schema support.
        readPropertyTablesWithSchema(tables,rs);
    }

    @Override
    public String sqlAddColumn(String schemaPlusTable, String colName, String colClass, String nativeType, String columnDefinition, String defaultValue, boolean isNotNull) {
        // The native type is resolved so that the default value can be rendered as a literal of
        // that type.
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.findByName(nativeType);
        assert colType != null : "Unsupported column type: " + nativeType;
        StringBuilder buf = new StringBuilder();
        buf.append("ALTER TABLE ");
        buf.append(schemaPlusTable);
        buf.append(" ADD ");
        buf.append(colName);
        buf.append(" ");
        buf.append(columnDefinition);
        if (isNotNull) {
            buf.append(" NOT NULL;");
        } else {
            // M$SQL by default columns are nullable, however for the sake of readability let's add
            // "NULL"
            buf.append(" NULL;");
        }
        // The default is appended as a second statement after the semicolon, adding an unnamed
        // default constraint; for column C on dbo.T the text ends with ADD DEFAULT(literal) FOR
        // C;.
        if (defaultValue != null) {
            String defaultVariable = this.getDBInfo().convertAndWriteVariable(colClass, colType, defaultValue);
            buf.append("ALTER TABLE \n")
                    .append(schemaPlusTable)
                    .append(" ADD DEFAULT(")
                    .append(defaultVariable)
                    .append(") FOR ")
                    .append(colName)
                    .append(";");
        }
        return buf.toString();
    }


    @Override
    public String sqlAddIndex(String indexName, String indexType, String schemaPlusTable,
            String[] columns, boolean[] asc) {
        // index name is used without schema
        final String indexNameWoSchemaName = SchemaQualifiedName.splitSchemaFromTable(indexName)[1]; // 0 - schema, 1 - table
        // SQL Server index names belong to their table, so only the part after the schema is
        // passed on, while the table name keeps its schema.
        return super.sqlAddIndex(indexNameWoSchemaName, indexType, schemaPlusTable, columns, asc);
    }

    @Override
    public String sqlDropIndex(String schemaPlusTable, String indexName) {
        assert indexName != null : "Index name must not be null";
        // As in sqlAddIndex, the schema part is dropped; T-SQL names the index and then its table
        // after ON.
        final String indexNameWoSchemaName = SchemaQualifiedName.splitSchemaFromTable(indexName)[1]; // 0 - schema, 1 - table
        StringBuilder buf = new StringBuilder();
        buf.append("DROP INDEX ")
            .append(indexNameWoSchemaName)
            .append(" ON ")
            .append(schemaPlusTable);
        return buf.toString();
    }

    public String sqlAlterColumnDefault(SchemaQualifiedName schemaPlusTable,String columnName, final Class colClass, String nativeType, String columnDefinition, final String defaultValue, boolean required) {
        // Upper-casing lets lower-case native type names match the type constant names.
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.valueOf(nativeType.toUpperCase());
        Preconditions.checkNotNull(colType, "Unsupported column type: " + nativeType);
        // The raw default becomes an SQL literal here, because the string overload copies
        // defaultValue into the statement as it is.
        final String def = getDBInfo().convertAndWriteVariable(colClass.getName(), colType, defaultValue);
        return sqlAlterColumnDefault(schemaPlusTable.toString(), columnName, nativeType, columnDefinition, def, required);
    }

    @Override
    public String sqlAlterColumnDefault(String schemaPlusTable,String columnName, String nativeType, String columnDefinition, final String defaultValue, boolean required) {

        StringBuilder buf = new StringBuilder();
        // The batch looks up the column's current default constraint in the catalog, because such
        // constraints usually carry generated names, and drops it through dynamic SQL; this has to
        // come before the new default is added, since a column holds at most one default
        // constraint.
        buf.append("DECLARE @tableName VARCHAR(MAX)\n");
        // single quotes are doubled inside the T-SQL string literals
        buf.append("SET @tableName = '").append(String.valueOf(schemaPlusTable).replace("'", "''")).append("'\n");
        buf.append("DECLARE @columnName VARCHAR(MAX)\n");
        buf.append("SET @columnName = '").append(String.valueOf(columnName).replace("'", "''")).append("'\n");
        buf.append("DECLARE @ConstraintName nvarchar(100)\n");
        buf.append("SET @ConstraintName = (SELECT Name\n");
        buf.append(" FROM SYS.DEFAULT_CONSTRAINTS\n WHERE PARENT_OBJECT_ID = OBJECT_ID(@tableName)\n");
        buf.append(" AND PARENT_COLUMN_ID = (\n SELECT column_id FROM sys.columns\n");
        buf.append(" WHERE NAME = @columnName AND object_id = OBJECT_ID(@tableName)))\n");
        buf.append("IF @ConstraintName IS NOT NULL\n");
        buf.append(" EXEC('ALTER TABLE '+@tableName+' DROP CONSTRAINT ' + @ConstraintName);");
               
        // A null default therefore only removes the existing one.
        if (defaultValue != null) {
            
            buf.append("ALTER TABLE \n")
                    .append(schemaPlusTable)
                    .append(" ADD DEFAULT(")
                    .append(defaultValue)
                    .append(") FOR ")
                    .append(columnName);
        }
        return  buf.toString();
    }
    
    @Override
    public String sqlAlterColumnRequired(String schemaPlusTable,String columnName, String nativeType, String columnDefinition, final String defaultValue, boolean required) {
        // Resolving the type checks that nativeType names a known column type before any SQL is
        // built.
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.valueOf(nativeType.toUpperCase());
        Preconditions.checkNotNull(colType, "Unsupported column type: " + nativeType);
        
        StringBuilder buf = new StringBuilder("ALTER TABLE ");
        buf.append(schemaPlusTable);
        // T-SQL ALTER COLUMN must restate the type, so columnDefinition comes before the
        // nullability; any default constraint is left as it is.
        buf.append(" ALTER COLUMN ");
        buf.append(columnName);
        buf.append(" ");
        buf.append(columnDefinition);
        buf.append(" ");
        if (required) {
            buf.append("NOT NULL");
        } else {
            buf.append("NULL");
        }
        return buf.toString();
    }

    //Overridden methods

    @Override
    public String sqlNow() {
        // GETDATE() yields the server's current date and time.
        return "GETDATE()";
    }

    @Override
    /** Obtain constraints for table selected by (dbSchemaName, tableName)
     *   and columns in table. Cache results if useCache == true.
     */
    public List<DBConstraintInfo> buildConstraintInfosForTable(
            String dbSchemaName, String tableName, List<DBColInfo> cols, boolean useCache) {
        return buildConstraintInfosImpl(dbSchemaName, tableName, cols, useCache);
    }

    @Override
    public String sqlRebuildIndex(String schemaPlusTable, String indexName) {
        // Null or empty arguments fail at once with IllegalArgumentException, which names the
        // argument.
        Preconditions.checkArgument( ! Strings.isNullOrEmpty(schemaPlusTable), "schemaPlusTable");
        Preconditions.checkArgument( ! Strings.isNullOrEmpty(indexName), "indexName");
        StringBuilder buf = new StringBuilder();
        buf.append("ALTER INDEX ");
        // The index name loses its schema part, matching sqlAddIndex and sqlDropIndex.
        buf.append(SchemaQualifiedName.splitSchemaFromTable(indexName)[1]); // 0 - schema, 1 - table
        buf.append(" ON ");
        buf.append(schemaPlusTable);
        buf.append(" REBUILD");
        
        return buf.toString();
    }

    @Override
    public String sqlInsertRowDefaults(SchemaQualifiedName schemaPlusTable,
            String[] idColumnNames) {
        // A null table fails with NullPointerException before any text is built.
        Preconditions.checkNotNull(schemaPlusTable, "schemaPlusTable");
        StringBuilder buf = new StringBuilder();
        buf.append("INSERT INTO ");
        buf.append(schemaPlusTable.toString()); 
        // DEFAULT VALUES inserts one row in which each column takes its default, identity value or
        // NULL, so no column list is needed.
        buf.append(" DEFAULT VALUES");
        return buf.toString();
    }
    

}
