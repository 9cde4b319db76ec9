/*
 * Adds a relevance ORDER BY to a select statement when a structure search asks for one.
 * appendFirstStatement checks five things in order: that the expression carries
 * StructureSearchOptions, that relevance is not NONE, that a structure field is recorded in those
 * options, that the field belongs to a JPCEntity, and that the operator supports relevance. If any
 * check fails, it returns false and adds nothing. On success it registers a RelevanceSort, which
 * renders the field's first database column, qualified by schema and table, with DESC for
 * descending relevance.
 */
package com.beldetia.ijc.db.jpc.query;

import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.dif.query.spi.CustomOrderByAppender;
import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.beldetia.ijc.db.jpc.dif.JPCEntity;
import com.google.common.collect.Sets;
import com.im.commons.db.dml.TableColumn;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * For chemistry search related order by.
 * Creates order by fragment for relevance search. Works if relevance option is not NONE.
 */
public class JPCOrderByAppender implements CustomOrderByAppender {

    /**
     * Only substructure search is listed, so no other structural operator gets relevance ordering.
     */
    private static final Set<DFOperator> RELEVANCE_SUPPORTED_OPERATORS = Sets.newHashSet();

    static {
        RELEVANCE_SUPPORTED_OPERATORS.add(Operators.STRUCTURE_SUBSTRUCTURE);
    }

    public boolean appendFirstStatement(SQLSelectStatement stmt, DFTermExpression expr) {

        //check whether order by should be created
        Map<String, Object> opts = expr.getOptions();
        Object jchemOpts = opts.get("jchemSearchOptions");
        // A missing entry is also rejected here, since null is never an instance of any type.
        if (!(jchemOpts instanceof StructureSearchOptions)) {
            return false;
        }

        StructureSearchOptions sso = (StructureSearchOptions) jchemOpts;
        StructureSearchOptions.RelevanceOrder rel = sso.getRelevance();
        if (rel == StructureSearchOptions.RelevanceOrder.NONE) {
            return false;
        }

        DFField structureField = sso.getStructureField();
        if (structureField == null) {
            return false;
        }
        
        DFEntity entity = structureField.getEntity();
        if (!(entity instanceof JPCEntity)) {
            return false;
        }

        if (!RELEVANCE_SUPPORTED_OPERATORS.contains(expr.getOperator())) {
            return false;
        }
        
        //create the order by
        FragmentSource.Sort sort = new RelevanceSort(structureField, rel);
        // true is returned only after the sort has been added to the statement.
        stmt.addOrderBy(sort);
        return true;
    }


    private static class RelevanceSort implements FragmentSource.Sort {

        private final DFField structureField;
        private final StructureSearchOptions.RelevanceOrder rel;
        
        RelevanceSort(DFField structureField, StructureSearchOptions.RelevanceOrder rel) {
            this.structureField = structureField;
            this.rel = rel;
        }

        @Override
        public Iterable<TableColumn> getSortByColumns() {
            // No columns are reported, so the sort contributes only the text from createFragment.
            return Collections.emptyList();
        }

        @Override
        public String createSelectFragment(SymbolProvider stmt, TableColumn column) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            DBFieldCapability cap = DIFUtilities.findCapability(structureField, DBFieldCapability.class);
            if (cap == null) {
                // A field with no database capability produces an empty fragment instead of
                // failing.
                return "";
            }

            StringBuilder structColumn = new StringBuilder();
            String dbSchema = cap.getDBSchemaName();
            if (dbSchema != null && !dbSchema.isEmpty()) {
                structColumn.append(dbSchema);
                structColumn.append('.');
            }
            structColumn.append(cap.getTable());
            structColumn.append('.');
            
            // Only the first mapped column is used, and only its name is quoted. For example,
            // schema public, table mols and column Mol with DESC give public.mols."Mol" DESC.
            DBFieldCapability.DBColumn structCol = cap.getColumns().get(0);
            structColumn.append('"');
            structColumn.append(structCol.getColumnName());
            structColumn.append('"');

            // ASC appends nothing and relies on SQL's default ascending order.
            if (rel == StructureSearchOptions.RelevanceOrder.DESC) {
                structColumn.append(" DESC");
            }

            return structColumn.toString();
        }
    }
}
