/*
 * Represents a table set made of a single table: it joins nothing, and its copy wraps a copy of
 * that one table info.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;

/**
 * One plain table.
 */
public final class StandardTableSetInfo extends TableSetInfo {

    public static final String TYPE = "StandardTableSetInfo";

    public StandardTableSetInfo(DBTableInfo tableInfo) {
        super(tableInfo);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SQLJoin[] getJoins() {
        return new SQLJoin[]{SQLJoin.NO_JOIN};
    }

    @Override
    public TableSetInfo clone() {
        // Only index 0 is read, because the constructor passes exactly one table to the
        // superclass.
        return new StandardTableSetInfo(tableInfos[0].copy());
    }
}
