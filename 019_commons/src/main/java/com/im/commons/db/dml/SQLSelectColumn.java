/*
 * Wraps a table column, together with the join that reaches its table, for use in a select list;
 * its SQL is the qualified column.
 */
package com.im.commons.db.dml;

/**
 * A column in a SELECT list.
 */
public final class SQLSelectColumn implements SQLSelectElement {

    private final TableColumn column;
    private final SQLJoin join;

    public SQLSelectColumn(TableColumn column, SQLJoin join) {
        this.column = column;
        // A null join is stored as NO_JOIN, so getJoin never returns null.
        this.join = join == null ? SQLJoin.NO_JOIN : join;
    }

    public TableColumn getColumn() {
        return column;
    }

    @Override
    public TableDefinition getTable() {
        return column.getTable();
    }

    @Override
    public SQLJoin getJoin() {
        return join;
    }

    @Override
    public String toSql(String quote) {
        return column.toSql(quote);
    }
}
