package com.im.commons.db.dml;

/**
 * One item of a SELECT list.
 */
public interface SQLSelectElement {

    /** Table the item reads from. */
    TableDefinition getTable();

    /** How that table is joined to the main table. */
    SQLJoin getJoin();

    /** The item's SQL; identifiers quoted with the quote string. */
    String toSql(String quote);
}
