package com.beldetia.dif.query.spi;

import com.im.df.api.dml.DFTermExpression;

/**
 * Adds an ORDER BY of its own for a query expression (found through Lookup; the first that adds
 * one wins).
 */
public interface CustomOrderByAppender {

    /**
     * @return whether an ORDER BY was added
     */
    boolean appendFirstStatement(SQLSelectStatement stmt, DFTermExpression expr);
}
