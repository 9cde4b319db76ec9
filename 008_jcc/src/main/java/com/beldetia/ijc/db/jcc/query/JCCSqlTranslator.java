/*
 * Classifies query expressions: a structural operator on a field of a "jcc_entity_type" entity is
 * marked SQL, so its fragment comes from SQL generation, and every other expression is UNKNOWN.
 * Creating a non-SQL query is always refused.
 */
package com.beldetia.ijc.db.jcc.query;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;

/**
 * Creates SQL from jcc_entity_type expressions.
 */
public class JCCSqlTranslator implements SQLTranslator {

    @Override
    public ExpressionType accept(DFTermExpression expr) {
        DFField f = DFTermExpressions.getField(expr);
        // The operator is checked against the field's structural operators before the entity type,
        // and either mismatch gives UNKNOWN.
        if (!Operators.getAllStructural(f).contains(expr.getOperator())) {
            return ExpressionType.UNKNOWN;
        }
        if ("jcc_entity_type".equals(f.getEntity().getType())) {
            return ExpressionType.SQL;
        }
        return ExpressionType.UNKNOWN;
    }

    /**
     * Do not support non-sql expressions.
     * @param expr will be ignored
     * @throws UnsupportedOperationException always
     */
    @Override
    public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
        throw new UnsupportedOperationException("This translator doesn't support non-sql expressions");
    }
    
}
