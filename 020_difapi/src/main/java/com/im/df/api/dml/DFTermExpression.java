/*
 * Immutable query tree node that combines an operator with operand terms and an options map.
 * accept routes a visitor to the logical or the plain expression callback according to the
 * operator's isLogical flag. Equality covers the operator, the operands and the options.
 */
package com.im.df.api.dml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An operator applied to operands (fields, values, other expressions), with optional search
 * options.
 */
public class DFTermExpression implements DFTerm {

    /**
     * The query that matches every row: AND of nothing.
     */
    public static final DFTermExpression ALL_DATA = new DFTermExpression(Operators.AND, Collections.<DFTerm>emptyList(), null);

    private final DFOperator operator;
    private final List<DFTerm> operands;
    private final Map<String, Object> options;

    public DFTermExpression(DFOperator operator, List<? extends DFTerm> operands, Map<String, Object> options) {
        this.operator = operator;
        // Operands are copied into a new list, so later changes to the caller's list don't reach
        // the expression; a null list fails here.
        this.operands = Collections.unmodifiableList(new ArrayList<DFTerm>(operands));
        // The options map is wrapped, not copied, so changes to the caller's map show through. A
        // null map becomes an empty map, which lets equals compare options directly.
        this.options = options == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(options);
    }

    public DFOperator getOperator() {
        return operator;
    }

    public List<DFTerm> getOperands() {
        return operands;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        if (operator.isLogical()) {
            visitor.visitLogicalExpression(this);
        } else {
            visitor.visitExpression(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DFTermExpression)) {
            return false;
        }
        DFTermExpression e = (DFTermExpression) obj;
        return operator.equals(e.operator) && operands.equals(e.operands) && options.equals(e.options);
    }

    @Override
    public int hashCode() {
        // Options are left out of the hash; equal expressions still get equal hashes because their
        // operators and operands are equal.
        return operator.hashCode() * 31 + operands.hashCode();
    }

    @Override
    public String toString() {
        // For ALL_DATA, this gives AND[].
        return operator + operands.toString();
    }
}
