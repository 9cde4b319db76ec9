/*
 * Helpers that read parts of query expressions.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;

/**
 * Reading parts of query expressions.
 */
public final class DFTermExpressions {

    private DFTermExpressions() {
    }

    /**
     * The field of the first field operand of the expression, or null.
     */
    public static DFField getField(DFTermExpression expr) {
        // Only direct operands are checked: a field inside a nested expression is not found, and
        // value operands before the field are skipped.
        for (DFTerm term : expr.getOperands()) {
            if (term instanceof DFTermField) {
                return ((DFTermField) term).getField();
            }
        }
        return null;
    }
}
