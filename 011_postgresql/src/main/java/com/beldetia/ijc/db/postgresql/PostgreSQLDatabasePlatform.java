/*
 * PostgreSQL implementation of the database platform. It builds the database info object after
 * probing whether the JPC extension is installed and working, and it generates PostgreSQL-specific
 * DDL for defaults, nullability, indexes and timestamps. Column and constraint metadata come from
 * the shared readers, with PostgreDBColInfoReader supplying molecule type qualifiers.
 */
package com.beldetia.ijc.db.postgresql;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public final class PostgreSQLDatabasePlatform extends AbstractDatabasePlatform {

    private static final Logger LOG = Logger.getLogger(PostgreSQLDatabasePlatform.class.getName());
    
    /**
     * Returns a row only when the extension is registered in pg_extension; its version is logged.
     */
    private static final String SQL_JPC_INSTALLED = "SELECT extversion FROM pg_catalog.pg_extension WHERE extname='beldetia_framework'";
    private static final String SQL_MOLECULE_TYPE = "SELECT 1 FROM pg_type WHERE lower(typname) = 'molecule'";
    /**
     * A sample substructure search; it fails or returns nothing unless the molecule type and the
     * |<| operator work.
     */
    private static final String SQL_JPC_RUNNING = "SELECT 'C'::Molecule('sample') |<| 'CC'::Molecule";

    public PostgreSQLDatabasePlatform(BaseDataSource bds) {
        super(bds);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String dbIdentifierQuoteString) {
        // Running is probed only when the extension is installed; otherwise both flags stay false.
        boolean jpcInstalled = isJpcInstalled();
        boolean jpcRunning = false;
        if (jpcInstalled) {
            jpcRunning = isJpcRunning();
        }
        
        return new PostgreSQLDbInfo(dbIdentifierQuoteString, jpcInstalled, jpcRunning);
    }

    private boolean isJpcInstalled() {
        try {
            // With no matching row, queryForObject throws EmptyResultDataAccessException, a
            // DataAccessException, so a missing extension yields false.
            String version = getJdbcTemplate().queryForObject(SQL_JPC_INSTALLED, String.class);
            LOG.log(Level.INFO, "PostgreSQL JPC Cartridge installed. Version: {0}", version);
            return true;
        } catch(DataAccessException ex) {
            LOG.log(Level.INFO, "PostgreSQL JPC Cartridge not found. {0}.", ex.getMessage());
            // The full stack trace is logged only at FINE level.
            LOG.log(Level.FINE, null, ex);
        }
        return false;
    }
    
    private boolean isJpcRunning() {
        try {
            // The type check runs first so the sample query is not attempted when the molecule
            // type is missing.
            if (!existsMoleculeType()) {
                LOG.log(Level.INFO, "PostgreSQL JPC Cartridge not running. No molecule type found.");
                return false;
            }
            
            // The sample search counts as working if it returns at least one row. Any exception it
            // raises is caught below and counted as not running.
            boolean running = getJdbcTemplate().query(SQL_JPC_RUNNING, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                    return rs.next();
                }
            });
            if (running) {
                LOG.log(Level.INFO, "PostgreSQL JPC Cartridge appears to be running");
                return true;
            }
            
            LOG.log(Level.INFO, "PostgreSQL JPC Cartridge sample search failed. JPC not running?");
            return false;
        } catch(Exception ex) {
            LOG.log(Level.INFO, "PostgreSQL JPC Cartridge not running. {0}.", ex.getMessage());
            LOG.log(Level.FINE, null, ex);
        }
        return false;
    }
    
    private boolean existsMoleculeType() {
        return getJdbcTemplate().query(SQL_MOLECULE_TYPE, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
                return rs.next();
            }
        });
    }
       
    @Override
    protected void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException {
        // Uses the schema-aware reader, matching PostgreSQLDbInfo, which reports schema support.
        readPropertyTablesWithSchema(tables, rs);
    }    
    
    @Override
    public String sqlAlterColumnDefault(SchemaQualifiedName schemaPlusTable, String columnName, Class colClass, String nativeType, String columnDefinition, String defaultValue, boolean required) {
        // The native type name, uppercased, must name a ColumnSQLType constant; an unknown name
        // makes valueOf throw IllegalArgumentException.
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.valueOf(nativeType.toUpperCase());
        Preconditions.checkNotNull(colType, "Unsupported column type: " + nativeType);
        // Converts the raw default into an SQL literal for the given Java class and column type,
        // then delegates to the string overload.
        final String def = getDBInfo().convertAndWriteVariable(colClass.getName(), colType, defaultValue);
        return sqlAlterColumnDefault(schemaPlusTable.toString(), columnName, nativeType, columnDefinition, def, required);
    }

    @Override
    public String sqlAlterColumnDefault(String schemaPlusTable, String columnName, String nativeType, String columnDefinition, String defaultValue, boolean required) {
        StringBuffer buf;
        
        buf = new StringBuffer("ALTER TABLE ");
        buf.append(schemaPlusTable);
        buf.append(" ALTER COLUMN ");
        buf.append(columnName);
        // Example: table s.t, column c, default 5 gives ALTER TABLE s.t ALTER COLUMN c SET DEFAULT
        // 5; a null default gives DROP DEFAULT. The type, definition and required arguments are
        // not used.
        if (defaultValue != null) {
            buf.append(" SET DEFAULT ");
            buf.append(defaultValue);
        } else {
            buf.append(" DROP DEFAULT");
        }

        return buf.toString();
    }
    
    @Override
    public String sqlAlterColumnRequired(String schemaPlusTable, String columnName, String nativeType, String columnDefinition, String defaultValue, boolean required) {
        DBDatabaseInfo.ColumnSQLType colType = DBDatabaseInfo.ColumnSQLType.valueOf(nativeType.toUpperCase());
        Preconditions.checkNotNull(colType, "Unsupported column type: " + nativeType);
        
        // One statement carries two actions, which re-types the column to columnDefinition and
        // changes its nullability. Example: ALTER TABLE s.t ALTER COLUMN c TYPE VARCHAR(10), ALTER
        // COLUMN c SET NOT NULL.
        StringBuilder buf = new StringBuilder();
        buf.append("ALTER TABLE ");
        buf.append(schemaPlusTable);
        buf.append(" ALTER COLUMN ");
        buf.append(columnName);
        buf.append(" TYPE ");
        buf.append(columnDefinition);
        buf.append(", ALTER COLUMN ");
        buf.append(columnName);
        if (required) {
            buf.append(" SET ");
        } else {
            buf.append(" DROP ");
        }
        buf.append("NOT NULL");

        return buf.toString();
    }

    @Override
    public String sqlNow() {
        return "current_timestamp";
    }
    
    @Override
    protected Map<String, List<DBColInfo>> doBuildColumnInfosImpl(String dbSchemaName, String tableName, String columnName) {
        try {
            // Creates a new reader on each call, so molecule qualifiers are queried afresh. A
            // SQLException is translated into a Spring DataAccessException through the template's
            // translator.
            final PostgreDBColInfoReader builder = new PostgreDBColInfoReader(this, getJdbcTemplate(), getDBInfo());
            final Map<String, List<DBColInfo>> results = builder.build(dbSchemaName, tableName, columnName);
            return results;
        } catch (SQLException ex) {
            throw DBUtils.translate(getJdbcTemplate().getExceptionTranslator(), "Building column info", null, ex);            
        }
    }
    
    @Override
    public List<DBConstraintInfo> buildConstraintInfosForTable(String dbSchemaName, String tableName, final List<DBColInfo> cols, boolean useCache) {
        return buildConstraintInfosImpl(dbSchemaName, tableName, cols, useCache);
    }

    @Override
    public String sqlRebuildIndex(String schemaPlusTable, String indexName) {
        // A null or empty index name is rejected with IllegalArgumentException. The table argument
        // is not used, because REINDEX INDEX takes only the index name.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(indexName), "indexName");
        final StringBuilder buf = new StringBuilder();
        buf.append("REINDEX INDEX ");
        buf.append(indexName);
        return buf.toString();
    }
    
    // The index name is passed on without its schema prefix.
    @Override
    public String sqlAddIndex(String indexName, String indexType, String schemaPlusTable, String[] columns, boolean[] asc) {
        String indexNameNoSchemaName = SchemaQualifiedName.splitSchemaFromTable(indexName)[1];
        return super.sqlAddIndex(indexNameNoSchemaName, indexType, schemaPlusTable, columns, asc);
    }    
    
    @Override
    public String sqlDropIndex(String schemaPlusTable, String indexName) {
        // Strips the schema from the index name in the same way as sqlAddIndex before delegating
        // to the base implementation.
        String indexNameNoSchemaName = SchemaQualifiedName.splitSchemaFromTable(indexName)[1];
        return super.sqlDropIndex(schemaPlusTable, indexNameNoSchemaName);
    }
    
}
