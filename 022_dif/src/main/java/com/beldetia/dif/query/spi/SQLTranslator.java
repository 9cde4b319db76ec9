/*
 * Implementations classify an expression as SQL, non-SQL or unknown, and build the query that
 * answers the non-SQL ones.
 */
package com.beldetia.dif.query.spi;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.im.df.api.dml.DFTermExpression;

/**
 * Tells how a query expression is answered (found through Lookup; the first that knows decides).
 */
public interface SQLTranslator {

    /**
     * How an expression is answered.
     */
    enum ExpressionType {
        SQL, NON_SQL, UNKNOWN
    }

    ExpressionType accept(DFTermExpression expr);

    NonSqlQueryDefinition createQuery(DFTermExpression expr);
}
