/*
 * Holds the ordered table infos of one entity and derives their schema-qualified names. Subclasses
 * supply the set's kind, the join for each table, and a deep copy.
 */
package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * The tables that together store one entity; the first is the main table.
 */
public abstract class TableSetInfo implements Cloneable {

    protected final DBTableInfo[] tableInfos;

    protected TableSetInfo(DBTableInfo... tableInfos) {
        this.tableInfos = tableInfos;
    }

    /** Name of the kind of table set. */
    public abstract String getType();

    /** How each table is joined to the main table. */
    public abstract SQLJoin[] getJoins();

    public DBTableInfo[] getTableInfos() {
        // Returns a copy of the array, so callers cannot reorder or replace the set's tables; the
        // table infos themselves are shared.
        return tableInfos.clone();
    }

    public SchemaQualifiedName[] getTableNames() {
        SchemaQualifiedName[] names = new SchemaQualifiedName[tableInfos.length];
        for (int i = 0; i < tableInfos.length; i++) {
            // Names come out in the same order as the table infos, so index 0 is always the main
            // table's name.
            names[i] = new SchemaQualifiedName(tableInfos[i].getSchema(), tableInfos[i].getName());
        }
        return names;
    }

    /** A copy with copies of the table infos. */
    @Override
    public abstract TableSetInfo clone();
}
