/*
 * Describes one database to the rest of the program in four groups: access objects (data source,
 * JDBC template, transaction manager, database info), catalogue reads that build table, column,
 * index, constraint and sequence infos, builders of DDL and DML text, and the fixed SQL of the
 * user and authority tables. The sql* and get*Sql methods return statement text only; a caller
 * runs it, for example through executeDDL or the template from getJdbcTemplate, binding parameters
 * in the order each method's comment gives.
 */
package com.im.commons.db;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.sql.DataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * One database as the program works with it: its connection, what it is, what it holds, and
 * the SQL it speaks. Statements built here take names as they are given; values that are not
 * bound are written as literals of the database.
 */
public interface DatabasePlatform {

    DataSource getDataSource();

    JdbcTemplate getJdbcTemplate();

    PlatformTransactionManager getTransactionManager();

    /**
     * The product's type table, identifier quoting and literal rules; AbstractDBInfo is one
     * implementation, and the column handlers take this object to prepare values before binding.
     */
    DBDatabaseInfo getDBInfo();

    // ---- what the database holds

    /** The schema the program works in: the one the connection properties name, else the connection's. */
    String getDefaultSchemaName();

    /**
     * Compare getUsedSchemas, which is limited to schemas that hold tables; this list carries no
     * such limit in its contract.
     */
    List<String> getSchemaNames();

    /** Schemas that hold tables. */
    List<String> getUsedSchemas();

    /**
     * Tables and views come from separate calls, so a caller that wants both merges the two
     * arrays; buildTableInfosEager gives both at once, already as infos.
     */
    String[] getTableNames(String dbSchemaName);

    /**
     * Same schema argument as getTableNames, but only views are returned.
     */
    String[] getViewNames(String dbSchemaName);

    /** Schema-qualified names of the chemistry toolkit's property tables. */
    Set<String> getJChemPropertyTableNames();

    /**
     * Info of a table or view.
     *
     * @param type TABLE or VIEW; null to find out
     */
    DBTableInfo buildTableInfo(String dbSchemaName, String tableName, DBTableInfo.Type type, DFFeedback feedback);

    /** Infos of all tables and views of a schema, by {@link SchemaQualifiedName#schemaPlusTable(String, String)}. */
    Map<String, DBTableInfo> buildTableInfosEager(String dbSchemaName, DFFeedback feedback);

    /**
     * Columns of one table; buildColumnInfos gives the same kind of data for several tables, keyed
     * by table name.
     */
    List<DBColInfo> buildColumnInfosForTable(String dbSchemaName, String tableName);

    /** Column infos by table name; a null table or column name stands for all. */
    Map<String, List<DBColInfo>> buildColumnInfos(String dbSchemaName, String tableName, String columnName);

    List<DBIndexInfo> buildIndexInfosForTable(String dbSchemaName, String tableName);

    /**
     * Takes the table's column infos, such as those from buildColumnInfosForTable, alongside the
     * table name, so constraint infos can be built against columns already read.
     */
    List<DBConstraintInfo> buildConstraintInfosForTable(String dbSchemaName, String tableName, List<DBColInfo> cols, boolean useCache);

    /** Sequences of a schema; none where the program does not use sequences. */
    List<DBSequenceInfo> buildSequenceInfo(String dbSchemaName);

    // ---- DDL

    /** Runs DDL statements, logging them if asked. */
    void executeDDL(String sql, boolean log);

    /**
     * Builds the statement text only; nothing changes in the database until the text is handed to
     * executeDDL or run another way.
     */
    String sqlDropTable(String schemaPlusTable);

    /** Null where the program does not use sequences. */
    String sqlDropSequence(String schemaPlusSequence);

    /**
     * The table is schema-qualified, as for the other drop builders, while the key name is given
     * bare.
     */
    String sqlDropForeignKey(String schemaPlusTable, String foreignKeyName);

    /**
     * @param colClass Java class of the values
     * @param nativeType the column's {@link DBDatabaseInfo.ColumnSQLType} name
     * @param defaultValue default as text, converted to a literal; null for none
     */
    String sqlAddColumn(String schemaPlusTable, String colName, String colClass, String nativeType, String columnDefinition,
            String defaultValue, boolean isNotNull);

    /** Sets or (null default) drops a column default given as text, converted to a literal. */
    String sqlAlterColumnDefault(SchemaQualifiedName schemaPlusTable, String columnName, Class colClass, String nativeType,
            String columnDefinition, String defaultValue, boolean required);

    /** Sets or (null default) drops a column default given as a literal. */
    String sqlAlterColumnDefault(String schemaPlusTable, String columnName, String nativeType, String columnDefinition,
            String defaultValue, boolean required);

    /**
     * Takes the full column description and default, not just the flag, so an implementation can
     * restate the column's definition where its product changes nullability that way.
     */
    String sqlAlterColumnRequired(String schemaPlusTable, String columnName, String nativeType, String columnDefinition,
            String defaultValue, boolean required);

    /**
     * @param indexType UNIQUE for a unique index, else null
     * @param asc per column, whether ascending; null for all ascending
     */
    String sqlAddIndex(String indexName, String indexType, String schemaPlusTable, String[] columns, boolean[] asc);

    /**
     * Drop and rebuild both take the table as well as the index name, since some products name an
     * index only within its table.
     */
    String sqlDropIndex(String schemaPlusTable, String indexName);

    String sqlRebuildIndex(String schemaPlusTable, String indexName);

    // ---- DML

    /** Inserts one row of defaults; the id columns take their generated values. */
    String sqlInsertRowDefaults(SchemaQualifiedName schemaPlusTable, String[] idColumnNames);

    /**
     * The set and where clauses are inserted as given; any value in them must already be a literal
     * or a placeholder the caller binds.
     */
    String sqlUpdateRow(SchemaQualifiedName schemaPlusTable, String setClause, String whereClause);

    /**
     * Unlike sqlUpdateRow, takes the table as a plain schema-qualified string rather than a
     * SchemaQualifiedName.
     */
    String sqlDeleteRow(String schemaPlusTable, String whereClause);

    /** The database's current date and time. */
    String sqlNow();

    /** {@code IN (?, ?, ...)} with this many placeholders. */
    String getInClause(int count);

    // ---- the program's user tables (IJC_SECURITY_USERS, IJC_SECURITY_AUTHORITIES)

    String sqlCreateSecurityTables();

    /** The constraints from the user tables to the other metadata tables. */
    String sqlCreateSecurityTablesExternalConstraints();

    /** Parameters: user name, password, enabled, password expiry date, password days. */
    String getAddUserSql();

    /** Parameter: user name. */
    String getDeleteUserSql();

    /** Parameters: user name, authority. */
    String getAddAuthoritySql();

    /** Parameter: user name. */
    String getDeleteAuthoritiesSql();

    /** Parameters: password, password expiry date, password days, user name. */
    String getUpdatePasswordSql();

    /** Parameters: password expiry date, password days, user name. */
    String getUpdatePasswordExpiresSql();

    /** Parameters: enabled, user name. */
    String getSetEnabledSql();

    /** The password expiry date: parameter user name. */
    String getPasswordExpiresSql();

    /** The password days: parameter user name. */
    String getPasswordDaysSql();
}
