/*
 * Renders a condition on one column in one of two forms, chosen by whether a value list exists: an
 * operator with a bind placeholder, or an IN list whose values the encoder writes as literals.
 */
package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition on one column: compared with a placeholder, or in a list of values.
 */
public class SQLWhereClauseTermElement implements SQLWhereClauseElement {

    /** Comparison operators. */
    public enum SQL_OPERATORS {
        EQUALS("="), NOT_EQUALS("<>"), LESS("<"), LESS_OR_EQUALS("<="), GREATER(">"), GREATER_OR_EQUALS(">="),
        IS_NULL("IS NULL"), IS_NOT_NULL("IS NOT NULL");

        private final String sql;

        SQL_OPERATORS(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }
    }

    /** No condition at all. */
    public static final SQLWhereClauseElement NONE = new SQLWhereClauseElement() {
        @Override
        public void appendTo(StringBuilder buf, TermEncoder encoder) {
        }
    };

    private final TableColumn column;
    private final SQL_OPERATORS operator;
    /**
     * Null selects the operator form; a list, even an empty one, selects the IN form.
     */
    private final List<Object> values;

    /** {@code column operator ?}, or {@code column IS [NOT] NULL}. */
    SQLWhereClauseTermElement(TableColumn column, SQL_OPERATORS operator) {
        this.column = column;
        this.operator = operator;
        this.values = null;
    }

    /** {@code column IN (values)}, the values written as literals. */
    SQLWhereClauseTermElement(TableColumn column, Collection<?> values) {
        this.column = column;
        this.operator = null;
        // The values are copied into a new list, so later changes to the caller's collection do
        // not alter the condition.
        this.values = new ArrayList<>(values);
    }

    @Override
    public void appendTo(StringBuilder buf, TermEncoder encoder) {
        if (values == null) {
            buf.append(column.toSql(encoder.getQuote())).append(' ').append(operator.getSql());
            // The null tests take no operand, so only comparisons get a placeholder; for example,
            // LESS gives the qualified column followed by < ?.
            if (operator != SQL_OPERATORS.IS_NULL && operator != SQL_OPERATORS.IS_NOT_NULL) {
                buf.append(" ?");
            }
        } else if (values.isEmpty()) {
            // An empty list is written as an always-false condition, because IN () is not valid
            // SQL.
            buf.append("1 = 0");
        } else {
            buf.append(column.toSql(encoder.getQuote())).append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                // Each value goes through the encoder, so strings come out quoted with their
                // quotes doubled, and null comes out as NULL.
                buf.append(encoder.encode(values.get(i)));
            }
            buf.append(')');
        }
    }
}
