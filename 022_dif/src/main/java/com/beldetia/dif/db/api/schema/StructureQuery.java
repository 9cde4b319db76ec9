/*
 * Builds a single-table SQL SELECT of an entity's id column, filtered by one field condition, and
 * runs it for the matching ids. createStatement first checks with the registered translators that
 * the expression is SQL. It then gets a field match for the field and operator, gives it the
 * expression's literal value, and adds its fragment as the WHERE clause. Finally the first willing
 * order-by appender may order the rows. queryForIds builds the statement and runs it with its
 * bound parameters through the entity's JDBC template.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.query.spi.AbstractFieldMatch;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.CustomOrderByAppender;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.beldetia.dif.query.spi.SelectAppender;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermValue;
import com.im.df.impl.db.dao.DifDaoUtils;

import java.util.List;

import org.openide.util.Lookup;

/**
 * A query of one entity by one condition on a field, answered in SQL: a {@link SQLTranslator}
 * must take it as SQL, the {@link AppenderFactory}s give its WHERE fragment and the
 * {@link CustomOrderByAppender}s may order the hits.
 */
public final class StructureQuery {

    private final DBEntityAbstractImpl entity;
    private final DFTermExpression expr;

    public StructureQuery(DBEntityAbstractImpl entity, DFTermExpression expr) {
        this.entity = entity;
        this.expr = expr;
    }

    /**
     * The statement of the query.
     *
     * @throws IllegalArgumentException when no translator takes the expression as SQL or no
     *         factory makes its condition
     */
    public SQLSelectStatement createStatement() {
        // Starting at UNKNOWN means that when no translator is registered, or none recognises the
        // expression, the check below rejects it.
        SQLTranslator.ExpressionType type = SQLTranslator.ExpressionType.UNKNOWN;
        for (SQLTranslator t : Lookup.getDefault().lookupAll(SQLTranslator.class)) {
            type = t.accept(expr);
            // The first translator with any verdict other than UNKNOWN decides, so a later
            // translator is never asked, even one that would answer SQL.
            if (type != SQLTranslator.ExpressionType.UNKNOWN) {
                break;
            }
        }
        if (type != SQLTranslator.ExpressionType.SQL) {
            throw new IllegalArgumentException("Not an SQL expression: " + expr);
        }
        DFField field = DFTermExpressions.getField(expr);
        SelectAppender.FieldMatch match = AppenderFactory.findFieldMatch(entity.getSchemaImpl().getDBInfo(), field,
                expr.getOperator(), expr.getOptions());
        if (match == null) {
            throw new IllegalArgumentException("No SQL for " + expr);
        }
        // Only the last DFTermValue operand counts and other operands are skipped. With no value
        // operand, the match gets null.
        Object value = null;
        for (DFTerm term : expr.getOperands()) {
            if (term instanceof DFTermValue) {
                value = ((DFTermValue) term).getValue();
            }
        }
        // Selects from the first table of the entity's table set, taking the first column of the
        // id field; queryForIds reads the ids back from column 1.
        SQLSelectStatement stmt = new SQLSelectStatement(entity.getTableSetInfo().getTableNames()[0].toString(),
                DifDaoUtils.columnNamesForField(entity.getIdField())[0]);
        // Matches that extend AbstractFieldMatch get the field and a prepare call on the statement
        // before the value is set and the fragment is made. Other matches go straight to setValue.
        if (match instanceof AbstractFieldMatch) {
            ((AbstractFieldMatch) match).setField(field);
            ((AbstractFieldMatch) match).prepare(stmt);
        }
        match.setValue(value);
        stmt.addWhere(match.createFragment(stmt));
        // Appenders are tried in lookup order, and the loop stops at the first one that returns
        // true.
        for (CustomOrderByAppender a : Lookup.getDefault().lookupAll(CustomOrderByAppender.class)) {
            if (a.appendFirstStatement(stmt, expr)) {
                break;
            }
        }
        return stmt;
    }

    /**
     * Runs the statement on the entity's database.
     */
    public List<? extends Comparable<?>> queryForIds() {
        SQLSelectStatement stmt = createStatement();
        // Each row maps to the object in its first column, cast to Comparable. Parameters gathered
        // while building the statement are bound in order.
        return entity.getSchemaImpl().getDatabasePlatform().getJdbcTemplate().query(stmt.getSQL(),
                (rs, i) -> (Comparable<?>) rs.getObject(1), stmt.getParameters().toArray());
    }
}
