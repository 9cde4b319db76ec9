package com.beldetia.ijc.db.oracle.cartridge.query;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.im.df.api.capabilities.JChemCartridgeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;

/**
 * Accepts structural expressions on JChem Cartridge entities as SQL expressions.
 */
public class JccSqltranslator implements SQLTranslator {
    /**
     * An entity counts as cartridge-backed only when it has a JChemCartridgeCapability.
     */
    private boolean isCartridgeEntity(DFEntity e) {
        return DIFUtilities.findCapability(e, JChemCartridgeCapability.class) != null;
    }

    /**
     * Class entry point to determine if the expression can be handled
     * by this translator component
     *
     * @param expr incoming API expression
     * @return recognition type
     */
    @Override
    public ExpressionType accept(DFTermExpression expr) {
        DFField field = DFTermExpressions.getField(expr);
        // Only the structural operators valid for this field qualify. Any other operator is
        // reported as UNKNOWN.
        if (!(Operators.getAllStructural(field).contains(expr.getOperator()))) {
            return ExpressionType.UNKNOWN;
        }

        // A structural operator on an entity without the cartridge capability is also UNKNOWN.
        // Only cartridge entities are translated to SQL.
        return isCartridgeEntity(field.getEntity()) ? ExpressionType.SQL : ExpressionType.UNKNOWN;
    }

    /**
     * Converts expression to query
     *
     * @param expr expression to convert
     * @return query
     * @throws UnsupportedOperationException always, non-sql expressions are not supported
     */
    @Override
    public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
        throw new UnsupportedOperationException("This translator doesn't support non-sql expressions");
    }
}
