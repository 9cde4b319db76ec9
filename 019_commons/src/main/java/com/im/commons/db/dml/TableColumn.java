/*
 * Identifies a column by its table and name, carries its JDBC type, and renders the qualified
 * column for SQL.
 */
package com.im.commons.db.dml;

import java.util.Objects;

/**
 * A column of a table, with its JDBC type.
 */
public final class TableColumn {

    private final TableDefinition table;
    private final String columnName;
    /**
     * A java.sql.Types code; it plays no part in equality or in the generated SQL.
     */
    private final int jdbcType;

    public TableColumn(TableDefinition table, String columnName, int jdbcType) {
        this.table = table;
        this.columnName = columnName;
        this.jdbcType = jdbcType;
    }

    public TableDefinition getTable() {
        return table;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    /** The column qualified by its table, the column name quoted with the quote string. */
    String toSql(String quote) {
        // Only the column name is quoted; the table name is appended as its own text. With quote "
        // and column id, the result ends in ."id".
        return table.getName() + "." + quote + columnName + quote;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TableColumn)) {
            return false;
        }
        TableColumn o = (TableColumn) obj;
        // Equality and hash ignore the JDBC type, so the same column given with different types
        // counts only once in a set of joins.
        return table.equals(o.table) && columnName.equals(o.columnName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, columnName);
    }

    @Override
    public String toString() {
        return table + "." + columnName;
    }
}
