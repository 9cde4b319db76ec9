/*
 * Collects select items, an optional main table, a DISTINCT flag and WHERE conditions. generateSql
 * assembles them in order: the select list, then FROM with each distinct join, then the WHERE
 * clause. The encoder supplies the identifier quote and writes literal values. Everything stays
 * mutable, and generateSql can be called again after more items are added.
 */
package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A SELECT over a main table and the tables joined to it. The main table is the one set, else
 * the table of the first selected item.
 */
public final class SQLSelectStatement {

    private final TermEncoder encoder;
    private final List<SQLSelectElement> selectElements = new ArrayList<>();
    /**
     * Root of the condition tree; top-level conditions are joined with AND.
     */
    private final SQLWhereClauseCompositeElement where = new SQLWhereClauseCompositeElement(SQLWhereClauseCompositeElement.Type.AND);
    private TableDefinition mainTable;
    private boolean distinct;

    SQLSelectStatement(TermEncoder encoder) {
        this.encoder = encoder;
    }

    public void setMainTable(TableDefinition mainTable) {
        this.mainTable = mainTable;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void addSelectElement(SQLSelectElement element) {
        selectElements.add(element);
    }

    /**
     * Adds a condition. Conditions are joined with AND; a condition to be joined with OR makes
     * the conditions so far one alternative of it.
     */
    public void addWhereClauseElement(SQLWhereClauseElement element, SQLWhereClauseCompositeElement.Type type) {
        // Example: with A and B added and then C added with OR, the root becomes one OR of the
        // group A AND B and of C, rendered ((A) AND (B)) OR (C).
        if (type == SQLWhereClauseCompositeElement.Type.OR) {
            SQLWhereClauseCompositeElement or = new SQLWhereClauseCompositeElement(SQLWhereClauseCompositeElement.Type.OR);
            SQLWhereClauseCompositeElement previous = new SQLWhereClauseCompositeElement(SQLWhereClauseCompositeElement.Type.AND);
            // Moves the existing conditions out of the root, which is left empty, so they are not
            // rendered twice.
            previous.add(where.copyAndClear());
            or.add(previous);
            or.add(element);
            where.add(or);
        } else {
            where.add(element);
        }
    }

    public String generateSql() {
        if (selectElements.isEmpty()) {
            // A select list is required: without items there is no valid SQL and no table to fall
            // back on for FROM.
            throw new IllegalStateException("Nothing selected");
        }
        String quote = encoder.getQuote();
        StringBuilder sb = new StringBuilder("SELECT ");
        if (distinct) {
            sb.append("DISTINCT ");
        }
        // A linked set keeps joins in order of first use and drops repeats, so two columns from
        // the same joined table add only one join.
        Set<SQLJoin> joins = new LinkedHashSet<>();
        for (int i = 0; i < selectElements.size(); i++) {
            SQLSelectElement e = selectElements.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(e.toSql(quote));
            // Null and NO_JOIN both mean the item's table needs no join.
            if (e.getJoin() != null && e.getJoin() != SQLJoin.NO_JOIN) {
                joins.add(e.getJoin());
            }
        }
        // Without an explicit main table, the first item's table is used.
        TableDefinition from = mainTable != null ? mainTable : selectElements.get(0).getTable();
        sb.append("\n FROM ").append(from.getName());
        for (SQLJoin j : joins) {
            sb.append("\n ").append(j.toSql(quote));
        }
        StringBuilder w = new StringBuilder();
        where.appendTo(w, encoder);
        // The WHERE keyword is written only when some condition produced text; empty composites
        // and NONE add nothing.
        if (w.length() > 0) {
            sb.append("\n WHERE ").append(w);
        }
        return sb.toString();
    }
}
