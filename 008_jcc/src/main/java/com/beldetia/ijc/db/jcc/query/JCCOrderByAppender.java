/*
 * Adds a relevance ORDER BY term for Choral structure searches. appendFirstStatement reads
 * StructureSearchOptions from the expression's options. It adds a RelevanceSort only when the
 * relevance order is not NONE, the recorded structure field belongs to a JCCEntity, and the
 * operator is in RELEVANCE_SUPPORTED_OPERATORS. These are the same conditions under which
 * JCCStructureAppender adds ", 1" to the search call.
 */
package com.beldetia.ijc.db.jcc.query;

import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.dif.query.spi.CustomOrderByAppender;
import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.beldetia.ijc.db.jcc.dif.JCCEntity;
import com.im.commons.db.dml.TableColumn;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Processing custom order by fragment.
 */
public class JCCOrderByAppender implements CustomOrderByAppender {
    
    /**
     * Appends order by fragment for Oracle Choral used in similarity and substructure searches with
     * relevance order.
     * @param stmt select statement
     * @param expr term expression from result definition
     * @return true if order by fragment has been appended
     */
    @Override
    public boolean appendFirstStatement(SQLSelectStatement stmt, DFTermExpression expr) {
        Map<String, Object> opts = expr.getOptions();
        Object jchemOpts = opts.get("jchemSearchOptions");
        // instanceof is also false for a missing entry, so expressions without search options
        // return false.
        if (jchemOpts instanceof StructureSearchOptions) {
            StructureSearchOptions sso = (StructureSearchOptions) jchemOpts;
            StructureSearchOptions.RelevanceOrder rel = sso.getRelevance();
            if (rel != StructureSearchOptions.RelevanceOrder.NONE) {
                // This field is set when JCCStructureAppender is constructed. When it is null, no
                // relevance sort is added.
                DFField structureField = sso.getStructureField();
                if (structureField != null) {
                    DFEntity entity = structureField.getEntity();
                    if (entity instanceof JCCEntity &&
                            JCCAppenderFactory.RELEVANCE_SUPPORTED_OPERATORS.contains(expr.getOperator())
                    ) {
                        FragmentSource.Sort sort = new RelevanceSort((JCCEntity) entity, rel);
                        stmt.addOrderBy(sort);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Supplies no sort columns and rejects select fragments. Its ORDER BY text comes only from
     * createFragment.
     */
    private static class RelevanceSort implements FragmentSource.Sort {

        private final JCCEntity entity;
        private final StructureSearchOptions.RelevanceOrder rel;

        RelevanceSort(JCCEntity entity, StructureSearchOptions.RelevanceOrder rel) {
            this.entity = entity;
            this.rel = rel;
        }

        @Override
        public Iterable<TableColumn> getSortByColumns() {
            return Collections.emptyList();
        }

        @Override
        public String createSelectFragment(
                SymbolProvider stmt,
                TableColumn column
        ) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            String molType = entity.getMoleculeType().toLowerCase(Locale.US);
            // For example, type "Sample" with DESC gives "CHORAL_OWNER.sample_relevance(1) DESC".
            // Any other order adds no keyword, so SQL's ascending default applies.
            String fragment = "CHORAL_OWNER." + molType + "_relevance(1)";
            if (rel == StructureSearchOptions.RelevanceOrder.DESC) {
                fragment += " DESC";
            }
            return fragment;
        }
    };
    
}
