/*
 * Names a query operator and says whether it combines other expressions.
 */
package com.im.df.api.dml;

/**
 * An operator of a query expression; the instances are in {@link Operators}.
 */
public interface DFOperator {

    String getName();

    /**
     * True for AND, OR and NOT.
     */
    boolean isLogical();
}
