/*
 * Creates the SQL building blocks for one database: select statements, columns, functions and
 * WHERE conditions. The database info is held once and handed to each statement's term encoder,
 * which then decides quoting and literal syntax. Two statement builders combine these pieces: one
 * selects distinct columns of a table, the other selects given elements restricted to a list of
 * ids.
 */
package com.im.commons.db.dml;

import com.im.commons.db.ddl.DBDatabaseInfo;
import java.util.Collection;
import java.util.List;

/**
 * Builds the SQL elements and statements of one database.
 */
public final class SQLElementFactory {

    private final DBDatabaseInfo dbInfo;

    public SQLElementFactory(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    public SQLSelectStatement createSelectStatement() {
        // Each statement gets its own encoder, bound to this factory's database info.
        return new SQLSelectStatement(new TermEncoder(dbInfo));
    }

    public TableColumn createTableColumn(TableDefinition table, String columnName, int jdbcType) {
        return new TableColumn(table, columnName, jdbcType);
    }

    public SQLSelectColumn createSelectColumn(TableDefinition table, String columnName, int jdbcType, SQLJoin join) {
        return new SQLSelectColumn(createTableColumn(table, columnName, jdbcType), join);
    }

    /**
     * A function of the table's rows in a SELECT list, e.g. {@code count(*)}.
     *
     * @param alias name of the result column, or null
     */
    public SQLSelectElement createSelectFunction(final TableDefinition table, final String function, final String alias) {
        return new SQLSelectElement() {
            @Override
            public TableDefinition getTable() {
                return table;
            }

            @Override
            public SQLJoin getJoin() {
                return SQLJoin.NO_JOIN;
            }

            @Override
            public String toSql(String quote) {
                // The function text is used verbatim and never quoted; with alias cnt, count(*)
                // becomes count(*) AS cnt.
                return alias == null ? function : function + " AS " + alias;
            }
        };
    }

    /** {@code column operator ?}: the value is bound afterwards. */
    public SQLWhereClauseElement createWhereClauseTermElement(TableColumn column, SQLWhereClauseTermElement.SQL_OPERATORS operator) {
        return new SQLWhereClauseTermElement(column, operator);
    }

    /** {@code column IN (v1, v2, ...)} with the values written as literals. */
    public SQLWhereClauseElement createWhereClauseInListElement(TableColumn column, Collection<?> values) {
        return new SQLWhereClauseTermElement(column, values);
    }

    /** {@code SELECT DISTINCT} of the columns of a table. */
    public SQLSelectStatement sqlSelectDistinct(TableDefinition table, String[] columns) {
        SQLSelectStatement stmt = createSelectStatement();
        stmt.setDistinct(true);
        stmt.setMainTable(table);
        for (String c : columns) {
            // The JDBC type is given as OTHER because only the column name and table reach the
            // generated SQL.
            stmt.addSelectElement(createSelectColumn(table, c, java.sql.Types.OTHER, SQLJoin.NO_JOIN));
        }
        return stmt;
    }

    /** The elements of the rows whose id column holds one of the ids. */
    public SQLSelectStatement sqlSelectInList(List<? extends SQLSelectElement> elements, TableColumn idColumn, Collection<?> ids) {
        SQLSelectStatement stmt = createSelectStatement();
        // The id column's table becomes the main table, so the FROM clause names it even if the
        // elements come from joined tables.
        stmt.setMainTable(idColumn.getTable());
        for (SQLSelectElement e : elements) {
            stmt.addSelectElement(e);
        }
        // An empty id collection yields the condition 1 = 0, so the statement then selects no
        // rows.
        stmt.addWhereClauseElement(createWhereClauseInListElement(idColumn, ids), SQLWhereClauseCompositeElement.Type.AND);
        return stmt;
    }
}
