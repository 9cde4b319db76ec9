/*
 * Immutable condition that pairs an operator and its operand values with the target bin. Only
 * CFExpressionSet.addExpression creates one.
 */
package com.im.ijc.cf.api;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * A condition of an expression set: values matching the operator and operand values go to the bin.
 */
public final class CFExpression {

    private final CFOperator operator;
    private final Object[] values;
    private final CFBin bin;

    CFExpression(CFOperator operator, Object[] values, CFBin bin) {
        this.operator = operator;
        // The array is cloned on the way in and on the way out, so callers cannot change the
        // stored operands. The clone is shallow, so the element objects are shared, and a null
        // array throws NullPointerException here.
        this.values = values.clone();
        this.bin = bin;
    }

    public CFOperator getOperator() {
        return operator;
    }

    /**
     * The operand values, converted to the field type of the expression set; a copy is returned.
     */
    public Object[] getValues() {
        return values.clone();
    }

    public CFBin getBin() {
        return bin;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("operator", operator)
                .add("values", Arrays.toString(values))
                .add("bin", bin == null ? null : bin.getId())
                .toString();
    }
}
