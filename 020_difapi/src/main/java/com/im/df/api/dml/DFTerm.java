/*
 * Common type of query tree nodes, each dispatched to a DFTermVisitor.
 */
package com.im.df.api.dml;

/**
 * A node of a query: an expression, a field, a value or a count.
 */
public interface DFTerm {

    void accept(DFTermVisitor visitor);
}
