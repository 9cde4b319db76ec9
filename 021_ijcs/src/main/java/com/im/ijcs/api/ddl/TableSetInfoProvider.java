/*
 * Sets out the contract a table scan follows for one kind of table set: prepare once for the
 * platform, map each table to the primary table of its set, then build the set from that primary
 * table and the map of all scanned tables. Sets of other kinds are left to other providers, which
 * answer null.
 */
package com.im.ijcs.api.ddl;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

import java.util.Map;

/**
 * Recognises the table sets of one kind among the tables of a database (found through Lookup).
 * A scan calls {@link #init} once, then asks each table for its primary table.
 */
public interface TableSetInfoProvider {

    void init(DatabasePlatform platform);

    /**
     * The primary table of the set the table belongs to, or null when it is not of this kind.
     */
    DBTableInfo findPrimaryTable(DBTableInfo table, Context ctx);

    /**
     * The table set of the primary table; {@code tables} holds all tables of the scan by name.
     */
    TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables);

    /**
     * The scan asking.
     */
    interface Context {
    }
}
