/*
 * Describes one left outer join by a pair of columns and renders it for the FROM clause. Joins
 * compare by value, so a statement can list each distinct join once.
 */
package com.im.commons.db.dml;

import java.util.Objects;

/**
 * How the table of a selected column is reached from the main table: a left outer join on
 * equal columns, or none.
 */
public final class SQLJoin {

    /** The column is in the main table. */
    public static final SQLJoin NO_JOIN = new SQLJoin(null, null);

    private final TableColumn mainColumn;
    private final TableColumn joinedColumn;

    /**
     * @param mainColumn column of the table already in the statement
     * @param joinedColumn column of the joined table equal to it
     */
    public SQLJoin(TableColumn mainColumn, TableColumn joinedColumn) {
        this.mainColumn = mainColumn;
        this.joinedColumn = joinedColumn;
    }

    public TableColumn getMainColumn() {
        return mainColumn;
    }

    public TableColumn getJoinedColumn() {
        return joinedColumn;
    }

    /** {@code LEFT OUTER JOIN t ON m.c = t.c}; empty for {@link #NO_JOIN}. */
    String toSql(String quote) {
        // Only the joined column is checked; NO_JOIN, and any join without a joined column, render
        // as nothing.
        if (joinedColumn == null) {
            return "";
        }
        // The joined table's name is appended as it is, without the quote string, while both
        // columns go through TableColumn.toSql and get qualified and quoted.
        return "LEFT OUTER JOIN " + joinedColumn.getTable().getName() + " ON " + mainColumn.toSql(quote) + " = " + joinedColumn.toSql(quote);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SQLJoin)) {
            return false;
        }
        SQLJoin o = (SQLJoin) obj;
        // Equal column pairs make equal joins, so a statement's set merges joins that were built
        // separately for the same columns.
        return Objects.equals(mainColumn, o.mainColumn) && Objects.equals(joinedColumn, o.joinedColumn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainColumn, joinedColumn);
    }
}
