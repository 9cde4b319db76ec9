/*
 * States what callers can read about a table, view or inline view: its schema and name, its
 * columns, indexes and constraints, and its primary key columns. Lookup by column name ignores
 * case, and copy returns an object independent of this one.
 */
package com.im.commons.db.ddl;

import java.util.List;

/**
 * A table or view of the database with its columns, indexes and constraints.
 */
public interface DBTableInfo {

    /** Kinds of table. */
    enum Type {
        TABLE, VIEW,
        /** An SQL query used as a table; it has no database object. */
        INLINE_VIEW
    }

    String getSchema();

    String getName();

    /** {@code schema.name}, or the name alone without a schema. */
    String schemaPlusTable();

    Type getType();

    List<DBColInfo> getColumns();

    /** The column of this name, ignoring case; null for none. */
    DBColInfo getColumn(String columnName);

    List<DBIndexInfo> getIndexInfo();

    List<DBConstraintInfo> getConstraints();

    /** Names of the primary key columns, in key order. */
    List<String> getPrimaryKeyColumns();

    /** An independent copy. */
    DBTableInfo copy();
}
