/*
 * Capability for a schema kept in a database. It reports the database type, the unsupported
 * operations and the limits on name lengths. It lists tables and views across the default and
 * extra database schemas and tells which tables it manages or treats as system tables. It also
 * holds the performance mode, with the previous mode beside it, and the null ordering for sorts.
 * Each change, including removing a table, takes a DFEnvironmentRW.
 */
package com.im.df.api.capabilities;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import java.util.List;
import java.util.Set;

/**
 * The schema lives in a database: its tables, limits and settings.
 */
public interface DBSchemaCapability extends DFCapability {

    DBType getDatabaseType();

    Set<DBDatabaseInfo.DatabaseOperation> getUnsupportedDatabaseOperations();

    int getMaxTableNameLength();

    int getMaxColumnNameLength();

    int getMaxIndexNameLength();

    String[] getAllTableNames();

    String[] getAllTableNames(String dbSchemaName);

    Set<String> getManagedTables();

    Set<String> getManagedTables(String dbSchemaName);

    Set<DBTableInfo> getAllManagedTableInfos();

    Set<String> getSystemTables();

    DBTableInfo getTableInfo(String schemaPlusTable);

    DBTableInfo getTableInfo(SchemaQualifiedName schemaPlusTable);

    DBTableInfo getTableInfo(String dbSchemaName, String tableName);

    String[] getAllViewNames();

    String[] getAllViewNames(String dbSchemaName);

    DBTableInfo[] getAllTableInfos();

    DBTableInfo[] getAllViewInfos();

    boolean claimTableOwnership(SchemaQualifiedName tableName);

    void removeTable(String dbSchemaName, String tableName, DFEnvironmentRW env);

    SchemaQualifiedName[] getConstraintNames();

    String getDefaultDBSchemaName();

    String[] getExtraSchemas();

    void setExtraSchemas(List<String> dbSchemas, DFEnvironmentRW env);

    String[] getAllSchemas();

    boolean isSupportingDBSchemas();

    SchemaInfo.PerformanceMode getPerformanceMode();

    SchemaInfo.PerformanceMode getPreviousPerformanceMode();

    void setPerformanceMode(SchemaInfo.PerformanceMode performanceMode, DFEnvironmentRW env);

    NullPositionAfterOrdering getNullPositionAfterOrdering();

    void setNullPositionAfterOrdering(NullPositionAfterOrdering nullPositionAfterOrdering, DFEnvironmentRW env);

    /**
     * Where sorting puts null values.
     */
    enum NullPositionAfterOrdering {
        /**
         * ORDER_NULL_BY_DB_DEFAULT leaves where nulls sort to the database. The other two values
         * put nulls first or last.
         */
        ORDER_NULL_BY_DB_DEFAULT, ORDER_NULL_FIRST, ORDER_NULL_LAST
    }
}
