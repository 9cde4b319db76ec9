/*
 * Adapts the shared database platform to Oracle. When the database info is made, two queries probe
 * for the chemistry cartridge and both answers go into an OracleDbInfo. Column changes are written
 * as MODIFY clauses. Log tables get NUMBER(19) columns plus a sequence and an insert trigger.
 * executeDDL sends the trigger text apart from the rest.
 */
package com.im.commons.db.oracle;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Platform of Oracle: its sequences, the column changes Oracle writes with MODIFY, and the
 * chemistry cartridge found when the database info is made.
 */
public final class OracleDatabasePlatform extends AbstractDatabasePlatform {

    private static final Logger LOG = Logger.getLogger(OracleDatabasePlatform.class.getName());

    /** The cartridge is installed where its table package is visible. */
    private static final String SQL_CARTRIDGE_INSTALLED = "SELECT 1 FROM ALL_OBJECTS WHERE OBJECT_NAME = ? AND OBJECT_TYPE = ?";
    /** The cartridge runs where this sample search answers. */
    private static final String SQL_CARTRIDGE_RUNNING = "SELECT jc_compare(to_clob(?), ?, ?) FROM DUAL";

    public OracleDatabasePlatform(BaseDataSource bds) {
        super(bds);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String dbIdentifierQuoteString) {
        boolean installed = answers(SQL_CARTRIDGE_INSTALLED, "JCHEM_TABLE_PKG", "PACKAGE");
        // The && short-circuits, so the sample search runs only where the package was found;
        // running therefore implies installed.
        boolean running = installed && answers(SQL_CARTRIDGE_RUNNING, "CC", "C", "t:s");
        return new OracleDbInfo(dbIdentifierQuoteString, installed, running);
    }

    /** Whether the query returns a row; false where it fails. */
    private boolean answers(String sql, Object... args) {
        try {
            // The extractor maps the result set to whether next() finds a first row, so any row,
            // whatever its value, counts as a yes.
            return getJdbcTemplate().query(sql, (ResultSetExtractor<Boolean>) ResultSet::next, args);
        } catch (DataAccessException ex) {
            // Any Spring data access failure is logged at INFO and read as false, so a failed
            // probe never stops the info from being made.
            LOG.log(Level.INFO, "Oracle cartridge not found or not running: {0}", ex.getMessage());
            return false;
        }
    }

    @Override
    protected void readPropertyTables(Set<String> tables, ResultSet rs) throws SQLException {
        readPropertyTablesWithSchema(tables, rs);
    }

    @Override
    protected String sqlSelectSequenceNames() {
        return "SELECT SEQUENCE_OWNER, SEQUENCE_NAME FROM ALL_SEQUENCES WHERE SEQUENCE_OWNER = ? ORDER BY SEQUENCE_NAME";
    }

    /** Oracle writes {@code MODIFY (c DEFAULT v)}; a default of NULL drops it. */
    @Override
    public String sqlAlterColumnDefault(String schemaPlusTable, String columnName, String nativeType, String columnDefinition,
            String defaultValue, boolean required) {
        // A null default writes DEFAULT NULL, e.g. MODIFY (C DEFAULT NULL); nativeType,
        // columnDefinition and required are not used.
        return "ALTER TABLE " + schemaPlusTable + " MODIFY (" + columnName + " DEFAULT " + (defaultValue != null ? defaultValue : "NULL") + ")";
    }

    /** Oracle writes {@code MODIFY (c [NOT] NULL)}. */
    @Override
    public String sqlAlterColumnRequired(String schemaPlusTable, String columnName, String nativeType, String columnDefinition,
            String defaultValue, boolean required) {
        // Only the column name and required are used, e.g. required true gives ALTER TABLE S.T
        // MODIFY (C NOT NULL).
        return "ALTER TABLE " + schemaPlusTable + " MODIFY (" + columnName + (required ? " NOT NULL)" : " NULL)");
    }

    /** A log table's ID is filled from its sequence by its trigger. */
    @Override
    protected String typeIdentity() {
        return "INTEGER";
    }

    /**
     * Oracle has no BIGINT: the log tables' long numbers are NUMBER(19). Each gets the sequence and
     * the trigger that fill its ID, named as the log DAO drops them.
     */
    @Override
    public String sqlCreateIJCInvocationLogTable() {
        return logTable(super.sqlCreateIJCInvocationLogTable(), "IJC_INVOCATION_LOG", "INVOCATION_LOG");
    }

    @Override
    public String sqlCreateIJCChangesLogTable() {
        return logTable(super.sqlCreateIJCChangesLogTable(), "IJC_CHANGE_LOG", "CHANGE_LOG");
    }

    private static String logTable(String sql, String table, String prefix) {
        // Every " BIGINT" becomes " NUMBER(19)", then a sequence and a trigger are appended. For
        // example, prefix CHANGE_LOG yields CHANGE_LOG_SEQ and CHANGE_LOG_TRIGGER on
        // IJC_CHANGE_LOG. The trigger must stay last, since executeDDL sends everything from it on
        // as one statement.
        return sql.replace(" BIGINT", " NUMBER(19)") + ";\nCREATE SEQUENCE " + prefix + "_SEQ;\nCREATE TRIGGER " + prefix
                + "_TRIGGER BEFORE INSERT ON " + table + " FOR EACH ROW BEGIN :NEW.ID := " + prefix + "_SEQ.NEXTVAL; END;";
    }

    /** A trigger's PL/SQL has semicolons of its own: from CREATE TRIGGER on, the text is one statement. */
    @Override
    public void executeDDL(String sql, boolean log) {
        int trigger = sql.indexOf("CREATE TRIGGER ");
        // Only the text before the first CREATE TRIGGER goes to the base executeDDL; without a
        // trigger the whole text does.
        super.executeDDL(trigger < 0 ? sql : sql.substring(0, trigger), log);
        if (trigger >= 0) {
            if (log) {
                LOG.log(Level.INFO, "Executing DDL: {0}", sql.substring(trigger));
            }
            // The trigger text is sent unsplit through the JDBC template, and it is logged first
            // when log is set.
            getJdbcTemplate().execute(sql.substring(trigger));
        }
    }
}
