/*
 * Builds SQL WHERE fragments for chemical structure searches on entities of type
 * "jpc_entity_type", using the cartridge operators |<|, |>| and |=| and the similarity ordering
 * |<~|. The factory creates a JPCStructureAppender only for structural operators on such entities.
 * The appender reads its search options from the caller's option map, receives the query molecule
 * through setValue, and renders the fragment later. Templates are built in two stages:
 * MessageFormat fills the numbered placeholders and turns doubled quotes into single ones, leaving
 * %s for String.format to replace with the bound molecule parameter. An optional chemical-terms
 * filter is appended with AND.
 */
package com.beldetia.ijc.db.jpc.query;

import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.dif.query.spi.AbstractFieldMatch;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * AppenderFactory for create special chemistry search related appenders for the Marvin structure data type.
 */
public final class JPCAppenderFactory extends AppenderFactory {

    @Override
    public SelectAppender.FieldMatch createFieldOpClause(DFField field, DFOperator operator, Map<String, Object> opts) {
        // Any other entity type, or an operator that is not structural for the field, yields null,
        // so no appender is created here.
        if ("jpc_entity_type".equals(field.getEntity().getType()) && Operators.getAllStructural(field).contains(operator)) {
            return new JPCStructureAppender(field, operator, opts);
        } else {
            return null;
        }
    }

    private static class JPCStructureAppender extends AbstractFieldMatch {

        private final DFOperator operator;
        private final StructureSearchOptions opts;
        /**
         * Set by setValue and dereferenced in createFragment, so setValue must be called first.
         */
        private volatile String encodedMol;

        JPCStructureAppender(DFField structureField, DFOperator operator, Map<String, Object> options) {
            this.operator = operator;
            // The map must hold a StructureSearchOptions under "jchemSearchOptions". A missing
            // entry leaves opts null, and the next line then throws.
            this.opts = (StructureSearchOptions) options.get("jchemSearchOptions");
            // Writes the field into the shared options object. JPCOrderByAppender reads it back
            // and skips relevance ordering when it is null.
            this.opts.setStructureField(structureField);
        }

        @Override
        public void setValue(Object... value) {
            MarvinStructure ms = (MarvinStructure) value[0];
            this.encodedMol = ms.getEncodedMol();
        }

        @Override
        protected void defineParameters(SQLSelectStatement stmt) {
            super.defineParameters(stmt);
            // Parameter 0 is typed as CLOB to match the CLOB value resolved for index 0 in
            // createFragment.
            defineParameter(0, Types.CLOB);
        }


        @Override
        public String createFragment(SymbolProvider stmt) {
            String fieldRef = getFieldRef(stmt);
            // mode 1: double bond stereo is matched on marked bonds only
            boolean dbsMarkedOnly = opts.getDoubleBondStereoMatchingMode() == 1;
            boolean ignoreTetrahedralStereo = opts.isIgnoreTetrahedralStereo();

            String function = "";
            if (operator == Operators.STRUCTURE_SUBSTRUCTURE || operator == Operators.STRUCTURE_SUPERSTRUCTURE) {
                function = substructureOrSuperstructure(operator, fieldRef, dbsMarkedOnly, ignoreTetrahedralStereo);
            } else if (operator == Operators.STRUCTURE_SIMILARITY) {
                // The cartridge takes a dissimilarity limit, so the similarity threshold is
                // inverted: a threshold of 0.8 becomes about 0.2.
                float dissimilarityThreshold = 1f - opts.getDissimilarityThreshold();
                function = similarity(fieldRef, dissimilarityThreshold);
            } else if (operator == Operators.STRUCTURE_PERFECT) {
                function = duplicate(fieldRef);
            } else if (operator == Operators.STRUCTURE_EXACT_FRAGMENT) {
                function = fullFragment(fieldRef, dbsMarkedOnly, ignoreTetrahedralStereo);
            } else if (operator == Operators.STRUCTURE_EXACT) {
                // Exact full-structure search has no cartridge form here, so it fails instead of
                // producing SQL.
                throw new IllegalStateException("Full structure search is not supported by JChem Postgre cartridge");
            }

            SqlParameterValue structure = new SqlParameterValue(Types.CLOB, this.encodedMol.toCharArray());

            // The %s left in the template is replaced with whatever resolveValue produces for
            // parameter 0 and the encoded molecule.
            String sql = String.format(function, resolveValue(stmt, structure.getValue(), 0, structure.getSqlType()));

            String chemTerms = opts.getChemTermsFilter();
            // A null, empty or whitespace-only filter adds nothing.
            if (chemTerms != null && !chemTerms.trim().isEmpty()) {
                chemTerms = cleanUpChemTerms(chemTerms);
                // cleanUpChemTerms has doubled any quotes, so the expression stays inside the
                // string literal. Rows pass only when the term evaluates above zero.
                sql += " AND CAST(chemterm_safe('" + chemTerms + "', " + fieldRef + ") AS DOUBLE PRECISION) > 0.0";
            }
            return sql;
        }

        private static String substructureOrSuperstructure(DFOperator operator, String fieldRef, boolean dbsMarkedOnly, boolean ignoreTetrahedralStereo) {
            // Options are joined with "..". Both flags give
            // "dbsmarkedonly..ignoretetrahedralstereo", and the stereo flag alone gives
            // "ignoretetrahedralstereo".
            String options = dbsMarkedOnly ? "dbsmarkedonly" : "";
            if (ignoreTetrahedralStereo) {
                options += (options.isEmpty() ? "" : "..") + "ignoretetrahedralstereo";
            }

            String jpcOper;
            if (operator == Operators.STRUCTURE_SUBSTRUCTURE) {
                jpcOper = "|<|";
            } else {
                jpcOper = "|>|";
            }

            if (options.isEmpty()) {
                // With no options the molecule is compared directly; for substructure this yields
                // "%s::Molecule |<| " followed by the field reference.
                return MessageFormat.format("%s::Molecule {0} {1}", jpcOper, fieldRef);
            } else {
                // MessageFormat turns each doubled quote into a single one, so this gives
                // query_transform(%s::Molecule, 'dbsmarkedonly') |>| followed by the field
                // reference.
                return MessageFormat.format("query_transform(%s::Molecule, ''" + "{0}" + "'') {1} {2}", options, jpcOper, fieldRef);
            }
        }

        private static String similarity(String fieldRef, float dissimilarityThreshold) {
            // Locale.US keeps a decimal point in the threshold. The default number format rounds
            // to three fraction digits, so 1f - 0.8f prints as 0.2.
            MessageFormat formatter = new MessageFormat("(%s::Molecule, {1})::sim_order |<~| {0}", Locale.US);
            return formatter.format(new Object[]{fieldRef, dissimilarityThreshold});
        }

        private static String duplicate(String fieldRef) {
            return MessageFormat.format("%s::Molecule |=| {0}", fieldRef);
        }

        private static String fullFragment(String fieldRef, boolean dbsMarkedOnly, boolean ignoreTetrahedralStereo) {
            // Unlike the substructure case, each option carries its own leading "..", because it
            // follows the fixed "fullfragment" option. Both flags give
            // "fullfragment..dbsmarkedonly..ignoretetrahedralstereo".
            String options = dbsMarkedOnly ? "..dbsmarkedonly" : "";
            if (ignoreTetrahedralStereo) {
                options += "..ignoretetrahedralstereo";
            }

            return MessageFormat.format("query_transform(%s::Molecule, ''fullfragment" + "{0}" + "'') |<| {1}", options, fieldRef);
        }
    }


    public static String cleanUpChemTerms(String chemTerms) {
        // Trims the filter and doubles single quotes, the SQL way of writing a quote inside a
        // string literal, so a'b becomes a''b.
        return chemTerms.trim().replace("'", "''");
    }

    /**
     * Ignores the database info and returns a new factory on each call.
     */
    public static final class JPCAppenderFactoryProvider implements AppenderFactory.AppenderFactoryProvider {
        @Override
        public JPCAppenderFactory create(DBDatabaseInfo dbInfo) {
            return new JPCAppenderFactory();
        }
    }
}
