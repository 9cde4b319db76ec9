/*
 * Classifies query expressions. A structural operator on a field of a "jpc_entity_type" entity is
 * marked SQL, so it is rendered through the SQL appenders; every other expression is UNKNOWN.
 */
package com.beldetia.ijc.db.jpc.query;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;

/**
 * Query translator for implementing structure query.
 * Structural operators on JPC entities are accepted as SQL expressions.
 */
public class JPCSqlTranslator implements SQLTranslator {

    @Override
    public ExpressionType accept(DFTermExpression expr) {
        DFField f = DFTermExpressions.getField(expr);
        if (!Operators.getAllStructural(f).contains(expr.getOperator())) {
            return ExpressionType.UNKNOWN;
        }

        DFEntity entity = f.getEntity();
        return "jpc_entity_type".equals(entity.getType()) ? ExpressionType.SQL : ExpressionType.UNKNOWN;
    }

    @Override
    public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
        // accept returns only SQL or UNKNOWN, so no expression it accepts is routed to a non-SQL
        // query.
        throw new UnsupportedOperationException("This translator doesn't support non-sql expressions");
    }
}
