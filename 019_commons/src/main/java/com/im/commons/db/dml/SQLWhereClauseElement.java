package com.im.commons.db.dml;

/**
 * A condition of a WHERE clause.
 */
public interface SQLWhereClauseElement {

    /** Appends the condition's SQL; appends nothing for no condition. */
    void appendTo(StringBuilder buf, TermEncoder encoder);
}
