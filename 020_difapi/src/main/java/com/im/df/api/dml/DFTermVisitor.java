/*
 * Callbacks for walking query trees; each DFTerm's accept calls exactly one of them.
 */
package com.im.df.api.dml;

public interface DFTermVisitor {

    void visitField(DFTermField field);

    /**
     * An expression whose operator is not logical (comparison, structure search...).
     */
    void visitExpression(DFTermExpression expr);

    /**
     * An expression whose operator is logical (AND, OR, NOT).
     */
    void visitLogicalExpression(DFTermExpression expr);

    void visitValue(DFTermValue value);

    /**
     * Called for DFTermCount nodes, which carry only an entity.
     */
    void visitCount(DFTermCount count);
}
