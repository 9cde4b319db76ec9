/*
 * Static builders for common query expressions.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds query expressions.
 */
public final class DFTermsFactory {

    private DFTermsFactory() {
    }

    /**
     * {@code field operator value...}, e.g. {@code id = 5}.
     *
     * @param valueText the values as the user wrote them, or null
     */
    public static DFTermExpression createFieldOperatorValueExpr(DFOperator operator, DFField field, String valueText, Object... values) {
        List<DFTerm> operands = new ArrayList<DFTerm>();
        operands.add(new DFTermField(field));
        // Adds one value operand per value, each carrying the same valueText; with no values, only
        // the field operand remains. For example, EQUALS with field id, text "5" and value 5 gives
        // =[id, 5].
        for (Object value : values) {
            operands.add(new DFTermValue(value, valueText));
        }
        return new DFTermExpression(operator, operands, null);
    }
}
