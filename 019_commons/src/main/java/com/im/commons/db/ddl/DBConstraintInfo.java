/*
 * Describes one key constraint as its kind, name and column list, plus the referenced table and
 * columns for a foreign key. It is a plain value holder with no checks.
 */
package com.im.commons.db.ddl;

import java.util.List;

/**
 * A primary, unique or foreign key constraint of a table.
 */
public final class DBConstraintInfo {

    /** Kinds of constraint. */
    public enum Type {
        PRIMARY_KEY, UNIQUE, FOREIGN_KEY
    }

    private final String name;
    private final Type type;
    /**
     * Kept as the list passed in, so later changes to that list show through getColumns.
     */
    private final List<String> columns;
    private final String referencedTable;
    private final List<String> referencedColumns;

    /**
     * @param referencedTable schema-qualified table a foreign key refers to, else null
     */
    public DBConstraintInfo(String name, Type type, List<String> columns, String referencedTable, List<String> referencedColumns) {
        this.name = name;
        this.type = type;
        this.columns = columns;
        this.referencedTable = referencedTable;
        this.referencedColumns = referencedColumns;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public List<String> getReferencedColumns() {
        return referencedColumns;
    }

    @Override
    public String toString() {
        // A foreign key FK_A on B_ID to APP.B(ID) prints as "FOREIGN_KEY FK_A[B_ID] -> APP.B[ID]";
        // other kinds stop after the column list.
        return type + " " + name + columns + (referencedTable == null ? "" : " -> " + referencedTable + referencedColumns);
    }
}
