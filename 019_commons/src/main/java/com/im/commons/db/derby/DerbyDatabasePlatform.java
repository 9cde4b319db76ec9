/*
 * Adapts the shared platform to Derby by supplying its database info and the Derby forms of a few
 * statements: the sequence catalog query, dropping a sequence, changing nullability and rebuilding
 * an index.
 */
package com.im.commons.db.derby;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

/**
 * Platform of embedded Apache Derby: only the SQL Derby writes differently.
 */
public final class DerbyDatabasePlatform extends AbstractDatabasePlatform {

    public DerbyDatabasePlatform(BaseDataSource bds) {
        super(bds);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String dbIdentifierQuoteString) {
        return new DerbyDbInfo(dbIdentifierQuoteString);
    }

    @Override
    protected void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException {
        readPropertyTablesWithSchema(tables, rs);
    }

    @Override
    protected String sqlSelectSequenceNames() {
        // Joins the sequence catalog to the schema catalog so that a single schema-name parameter
        // filters the sequences; results are ordered by sequence name.
        return "SELECT s.SCHEMANAME, q.SEQUENCENAME FROM SYS.SYSSEQUENCES q JOIN SYS.SYSSCHEMAS s ON q.SCHEMAID = s.SCHEMAID"
                + " WHERE s.SCHEMANAME = ? ORDER BY q.SEQUENCENAME";
    }

    @Override
    public String sqlDropSequence(String schemaPlusSequence) {
        // RESTRICT is part of Derby's DROP SEQUENCE syntax.
        return "DROP SEQUENCE " + schemaPlusSequence + " RESTRICT";
    }

    /** Derby writes {@code ALTER COLUMN c [NOT] NULL}. */
    @Override
    public String sqlAlterColumnRequired(String schemaPlusTable, String columnName, String nativeType, String columnDefinition,
            String defaultValue, boolean required) {
        // The native type, column definition and default are ignored, because Derby changes
        // nullability without restating the type.
        return "ALTER TABLE " + schemaPlusTable + " ALTER COLUMN " + columnName + (required ? " NOT NULL" : " NULL");
    }

    /**
     * Derby rebuilds indexes only with their whole table, through the compress procedure; the
     * table's unquoted names are stored in upper case.
     */
    @Override
    public String sqlRebuildIndex(String schemaPlusTable, String indexName) {
        // Splits off the schema; a name without one falls back to the platform's default schema.
        SchemaQualifiedName t = SchemaQualifiedName.valueOf(schemaPlusTable);
        String schema = t.getSchema() != null ? t.getSchema() : getDefaultSchemaName();
        // The trailing 0 is the sequential flag of SYSCS_COMPRESS_TABLE. Every index of the table
        // is rebuilt, not only indexName.
        return "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('" + upper(schema) + "', '" + upper(t.getTable()) + "', 0)";
    }

    private static String upper(String name) {
        // Upper-cases with a fixed locale so the result does not depend on the default locale.
        // Single quotes are doubled because the name goes inside a string literal; for example,
        // o'item becomes O''ITEM.
        return name.toUpperCase(Locale.ENGLISH).replace("'", "''");
    }
}
