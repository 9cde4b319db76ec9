/*
 * Builds SQL WHERE fragments for structure searches on fields of entities of type
 * "jcc_entity_type", using Choral search functions named after the entity's molecule type. The
 * nested provider creates the factory. createFieldOpClause returns a JCCStructureAppender for
 * structural operators and null for anything else. The appender takes StructureSearchOptions from
 * the options map, gets the query molecule through setValue, and registers one CLOB parameter.
 * createFragment then builds the function call around a %s slot, which it fills with the resolved
 * parameter. RELEVANCE_SUPPORTED_OPERATORS is also read by JCCOrderByAppender, so relevance
 * ordering applies to the same operators.
 */
package com.beldetia.ijc.db.jcc.query;

import com.beldetia.dif.jchem.query.api.StructureSearchOptions;
import com.beldetia.dif.query.spi.AbstractFieldMatch;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.beldetia.ijc.db.jcc.dif.JCCEntity;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * DIF appender for JCC ORACLE molecule fields.
 */
public final class JCCAppenderFactory extends AppenderFactory {

    /**
     * For these operators the search call gets an extra ", 1" argument when a relevance order is
     * set. JCCOrderByAppender checks the same set before adding its relevance sort.
     */
    public static final Set<DFOperator> RELEVANCE_SUPPORTED_OPERATORS = Sets.newHashSet();

    static {
        RELEVANCE_SUPPORTED_OPERATORS.add(Operators.STRUCTURE_SUBSTRUCTURE);
        RELEVANCE_SUPPORTED_OPERATORS.add(Operators.STRUCTURE_SIMILARITY);
    }
    
    private final DBDatabaseInfo dbInfo;

    private JCCAppenderFactory(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }
    
    /**
     * Creates field operator appender or returns null.
     * <p>
     * Handles structural operators of JCC Choral structure fields.
     */
    @Override
    public SelectAppender.FieldMatch createFieldOpClause(DFField field, DFOperator operator, Map<String, Object> opts) {
        if ("jcc_entity_type".equals(field.getEntity().getType())) {
            if (Operators.getAllStructural(field).contains(operator)) {
                return new JCCStructureAppender(field, operator, opts);
            }
        }
        // Null tells the caller that this factory does not handle this field and operator.
        return null;
    }

    private static class JCCStructureAppender extends AbstractFieldMatch {

        /**
         * Holds the search-type keyword used as the third call argument. Exact fragment and
         * similarity write their keyword directly into their templates.
         */
        private static final Map<DFOperator, String> OPER_TO_SEARCH_TYPE = Maps.newHashMap();
        static {
            OPER_TO_SEARCH_TYPE.put(Operators.STRUCTURE_SUBSTRUCTURE, "SUBSTRUCTURE");
            OPER_TO_SEARCH_TYPE.put(Operators.STRUCTURE_SUPERSTRUCTURE, "SUPERSTRUCTURE");
            OPER_TO_SEARCH_TYPE.put(Operators.STRUCTURE_PERFECT, "DUPLICATE");
        }

        private final DFField structureField;
        private final DFOperator operator;
        private final StructureSearchOptions opts;
        /**
         * Set by setValue and read in createFragment, so setValue must run before a fragment is
         * built.
         */
        private volatile String encodedMol;

        JCCStructureAppender(DFField structureField, DFOperator operator, Map<String, Object> options) {
            this.structureField = structureField;
            this.operator = operator;
            // The map must hold StructureSearchOptions under this key. Recording the field here is
            // what JCCOrderByAppender later reads through getStructureField.
            this.opts = (StructureSearchOptions) options.get("jchemSearchOptions");
            this.opts.setStructureField(structureField);
        }

        @Override
        public void setValue(Object... value) {
            MarvinStructure molecule = (MarvinStructure) value[0];
            this.encodedMol = molecule.getEncodedMol();
        }

        @Override
        protected void defineParameters(SQLSelectStatement stmt) {
            super.defineParameters(stmt);
            // Index 0 matches the resolveValue call in createFragment that fills the %s slot.
            this.defineParameter(0, Types.CLOB);
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            String fieldRef = getFieldRef(stmt);
            String function = "";
            JCCEntity entity = (JCCEntity) structureField.getEntity();
            // The lower-cased type becomes the function prefix. For example, "SAMPLE" gives
            // CHORAL_OWNER.sample_search.
            String molType = entity.getMoleculeType().toLowerCase(Locale.US);
            String relevance = RELEVANCE_SUPPORTED_OPERATORS.contains(operator)
                    && opts.getRelevance() != StructureSearchOptions.RelevanceOrder.NONE
                    ? ", 1" : "";
            if (Operators.STRUCTURE_SUBSTRUCTURE.equals(operator)
                    || Operators.STRUCTURE_SUPERSTRUCTURE.equals(operator)) {
                String searchType = OPER_TO_SEARCH_TYPE.get(operator);
                String options = opts.getDoubleBondStereoMatchingMode() == 1
                        ? ", 'DBSMARKEDONLY'" : "";
                // In MessageFormat a doubled quote produces one literal quote, and %s is left for
                // String.format. For example, with type "sample", field "t.mol" and relevance, the
                // result is "CHORAL_OWNER.sample_search(t.mol, %s, 'SUBSTRUCTURE', 1) = 1".
                function = MessageFormat.format(
                        "CHORAL_OWNER.{0}_search({1}, %s, ''{2}''{3}{4}) = 1",
                        molType, fieldRef, searchType, options, relevance
                );
            } else if (Operators.STRUCTURE_PERFECT.equals(operator)) {
                String searchType = OPER_TO_SEARCH_TYPE.get(operator);
                function = MessageFormat.format(
                        "CHORAL_OWNER.{0}_search({1}, %s, ''{2}'') = 1",
                        molType, fieldRef, searchType
                );
            } else if (Operators.STRUCTURE_EXACT_FRAGMENT.equals(operator)) {
                // The prefix joins the option into one string, giving
                // 'DBSMARKEDONLY..FULLFRAGMENT' when double-bond stereo mode is 1.
                String options = opts.getDoubleBondStereoMatchingMode() == 1 ? "DBSMARKEDONLY.." : "";
                function = MessageFormat.format(
                        "CHORAL_OWNER.{0}_search({1}, %s, ''SUBSTRUCTURE'', ''{2}FULLFRAGMENT'') = 1",
                        molType, fieldRef, options
                );
            } else if (Operators.STRUCTURE_SIMILARITY.equals(operator)) {
                // The threshold is the complement of the dissimilarity: 0.2 becomes 0.8. Locale.US
                // makes MessageFormat print it as "0.8", with a dot as the decimal separator.
                float similarityThreshold = 1f - opts.getDissimilarityThreshold();
                MessageFormat formatter = new MessageFormat(
                        "CHORAL_OWNER.{0}_search({1}, %s, ''SIMILARITY''{2}) >= {3}",
                        Locale.US
                );
                function = formatter.format(
                        new Object[]{ molType, fieldRef, relevance, similarityThreshold }
                );
            } else if (Operators.STRUCTURE_EXACT.equals(operator)) {
                throw new IllegalStateException("Full structure search is not supported by Oracle Choral cartridge");
            }
            // The encoded molecule is passed as a CLOB character array. resolveValue returns the
            // text that replaces %s.
            SqlParameterValue structure = new SqlParameterValue(Types.CLOB, encodedMol.toCharArray());
            String sql = String.format(function, resolveValue(stmt, structure.getValue(), 0, structure.getSqlType()));

            String chemTerms = opts.getChemTermsFilter();
            if (chemTerms != null && !chemTerms.trim().isEmpty()) {
                chemTerms = JCCAppenderFactory.cleanUpChemTerms(chemTerms);
                // The filter is written into the SQL as a quoted literal, which is why
                // cleanUpChemTerms doubles embedded quotes first.
                sql += " AND CHORAL_OWNER.chemterm('" + chemTerms + "', " + fieldRef + ") > 0.0";
            }

            return sql;
        }

    }
    
    /**
     * Trims the filter and doubles every single quote, so "a'b" becomes "a''b" inside the SQL
     * literal.
     */
    public static String cleanUpChemTerms(String chemTerms) {
        return chemTerms.trim()
                .replace("'", "''")
        ;
    }

    /**
     * Each create call returns a new factory for the given database info.
     */
    public static final class JCCAppenderFactoryProvider implements AppenderFactory.AppenderFactoryProvider {

        @Override
        public JCCAppenderFactory create(DBDatabaseInfo dbInfo) {
            return new JCCAppenderFactory(dbInfo);
        }

    }

}
