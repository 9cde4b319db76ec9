/*
 * Capability for an entity stored in database tables. It reports the main table, the tables' info
 * and its joins, claims a given table, and says whether it can be dropped or a property edited.
 * Changes go through a DFEnvironmentRW.
 */
package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/**
 * The entity's rows are in database tables.
 */
public interface DBEntityCapability extends DFCapability {

    String getTableName();

    void setTableName(String tableName, DFEnvironmentRW env);

    /**
     * The entity's tables, the main one first.
     */
    DBTableInfo[] getTableInfos();

    DBTableInfo claimTableOwnership(String dbSchemaName, String table);

    boolean canDrop();

    boolean isPropertyEditable(String propertyName);

    SQLJoin[] getJoins();
}
