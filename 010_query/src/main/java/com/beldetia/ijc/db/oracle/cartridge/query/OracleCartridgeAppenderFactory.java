/*
 * Builds the SQL WHERE fragment for structural searches on fields whose structures are stored
 * through the Oracle JChem Cartridge. The nested provider creates the factory with the database
 * info. createFieldOpClause hands back a JCCStructureAppender only for structural operators. That
 * appender receives the query molecule through setValue and the column JDBC type from the factory.
 * createFragment then exports the molecule, builds the cartridge option string and fetch size with
 * generateCartridgeSearchOptions, and wraps both in a jc_compare call produced by
 * generateJCCompareSQL. No sort clauses are produced.
 */
package com.beldetia.ijc.db.oracle.cartridge.query;

import beldetia.formats.MolExporter;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.query.spi.AbstractFieldMatch;
import com.beldetia.dif.query.spi.AppenderFactory;
import com.beldetia.dif.query.spi.SQLSelectStatement;
import com.beldetia.dif.query.spi.SelectAppender;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.google.common.annotations.VisibleForTesting;
import com.im.commons.Pair;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.JChemSearchOptionsWriter;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.dao.DifDaoUtils;

import java.io.IOException;
import java.sql.Types;
import java.util.Map;

import org.springframework.jdbc.core.SqlParameterValue;

final class OracleCartridgeAppenderFactory extends AppenderFactory {
    /**
     * When non-hits are not requested, these two sizes serve as both the earlyResults option value
     * and the appender's preferred fetch size: 1 for Markush entities and 1024 for the others.
     */
    private static final int FETCH_SIZE_MARKUSH_SEARCH = 1;
    private static final int FETCH_SIZE_NORMAL_SEARCH = 1024;
    /**
     * Read only by the inner appender, to get the cartridge server's JChem version for option
     * generation.
     */
    private final DBDatabaseInfo dbInfo;

    private OracleCartridgeAppenderFactory(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    /**
     * Creates context based field match fragment
     *
     * @param field    context field
     * @param operator operator to use in clause
     * @param opts     search options
     * @return structure field match or null if the operator is not structural
     */
    public SelectAppender.FieldMatch createFieldOpClause(final DFField field, DFOperator operator, Map<String, Object> opts) {
        return Operators.getAllStructural(field).contains(operator) ? createStructureMatch(field, opts) : null;
    }

    @Override
    public SelectAppender.Sort createSortOrder(final SortDirective sd) {
        // Sorting is never contributed by this factory.
        return null;
    }

    private SelectAppender.FieldMatch createStructureMatch(final DFField structureField, final Map<String, Object> opts) {
        // The options may lack this key, in which case jchOpts is null and the fragment falls back
        // to matching hits with an empty option string.
        JChemSearchOptions jchOpts = (JChemSearchOptions) opts.get("jchemSearchOptions");
        final DFEntity structureEntity = structureField.getEntity();
        final JCCStructureAppender fieldMatch = new JCCStructureAppender(DFEntities.isMarkushJChemEntity(structureEntity), jchOpts);
        // Only the first column mapped to the field is consulted; its JDBC type later decides how
        // the query structure is bound and whether the column is wrapped in to_clob.
        fieldMatch.setStructureFieldJdbcType(((DBFieldCapability.DBColumn) DifDaoUtils.columnsForField(structureField).get(0)).getJdbcType());
        return fieldMatch;
    }

    public static final class OracleCartridgeAppenderFactoryProvider implements AppenderFactoryProvider {
        @Override
        public OracleCartridgeAppenderFactory create(final DBDatabaseInfo dbInfo) {
            return new OracleCartridgeAppenderFactory(dbInfo);
        }
    }

    @VisibleForTesting
    final class JCCStructureAppender extends AbstractFieldMatch {
        private final JChemSearchOptions options;
        private MarvinStructure molecule;
        private int structureColumnJdbcType;
        private final boolean markushSearch;

        JCCStructureAppender(boolean markushSearch, JChemSearchOptions options) {
            this.markushSearch = markushSearch;
            this.options = options;
        }

        @VisibleForTesting
        JChemSearchOptions getOptions() {
            return options;
        }

        @Override
        public void setValue(final Object... value) {
            // Only the first value is used, and it must be a MarvinStructure.
            molecule = (MarvinStructure) value[0];
        }

        @Override
        protected void defineParameters(SQLSelectStatement stmt) {
            // These indexes line up with the resolveValue calls in createFragment: parameter 0 is
            // the exported structure and parameter 1 is the option string.
            defineParameter(0, structureColumnJdbcType);
            defineParameter(1, Types.VARCHAR);
        }

        public void setStructureFieldJdbcType(int type) {
            this.structureColumnJdbcType = type;
        }

        @Override
        public String createFragment(final SymbolProvider stmt) {
            String moleculeString;
            try {
                // The checked IOException from export is rethrown unchecked, because
                // createFragment cannot declare it.
                moleculeString = MolExporter.exportToFormat(molecule.getNative(), "cxsmarts:s,r1");
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            // jc_compare's result is compared to 1 to select hits, or to 0 when the options ask
            // for non-hits.
            int matchValue = 1;
            String optionsString = null;

            if (options != null) {
                matchValue = options.isReturnsNonHits() ? 0 : 1;
                Pair<String, Integer> optsFetchSize = generateCartridgeSearchOptions(options, markushSearch, dbInfo);
                optionsString = optsFetchSize.first;
                // Building the fragment also sets the preferred fetch size as a side effect.
                setPreferredFetchSize(optsFetchSize.second);
            }

            Object[] compareParts = OracleCartridgeAppenderFactory.generateJCCompareSQL("jc_compare", structureColumnJdbcType, moleculeString);
            String function = (String) compareParts[0];
            SqlParameterValue spv = (SqlParameterValue) compareParts[1];

            // A null or blank option string is bound as an empty string.
            String optsVar = (optionsString == null || optionsString.trim().length() == 0) ? "" : optionsString;
            // For a CLOB column this yields, for example, "jc_compare(<field>, <param 0>, <param
            // 1>) = 1".
            String sql = String.format(function,
                    getFieldRef(stmt),
                    resolveValue(stmt, spv.getValue(), 0, spv.getSqlType()),
                    resolveValue(stmt, optsVar, 1, Types.VARCHAR)
            ) + " = " + matchValue;

            return sql;
        }
    }

    /**
     * Returns a two-element array: a format string with three %s slots, and a SqlParameterValue
     * that binds the molecule string. BLOB columns get the string's bytes in the platform default
     * charset. CLOB columns get its characters. Any other column type is wrapped in to_clob and
     * bound as a CLOB.
     */
    public static Object[] generateJCCompareSQL(String jcFunction, int structureColumnJdbcType, String moleculeString) {
        String function = null;
        Object structBindVar = null;
        int colTypeToUse = 0;

        switch (structureColumnJdbcType) {
            case Types.BLOB:
                structBindVar = moleculeString.getBytes();
                colTypeToUse = Types.BLOB;
                function = jcFunction + "(%s, %s, %s)";
                break;
            case Types.CLOB:
                structBindVar = moleculeString.toCharArray();
                colTypeToUse = Types.CLOB;
                function = jcFunction + "(%s, %s, %s)";
                break;
            default:
                // other column types are compared as clob
                structBindVar = moleculeString.toCharArray();
                colTypeToUse = Types.CLOB;
                function = jcFunction + "(to_clob(%s), %s, %s)";
                break;
        }

        Object[] compareParts = {function, new SqlParameterValue(colTypeToUse, structBindVar)};
        return compareParts;
    }

    private static Pair<String, Integer> generateCartridgeSearchOptions(JChemSearchOptions options, boolean markushSearch, DBDatabaseInfo dbInfo) {

        StringBuilder earlyResultsParam = new StringBuilder("earlyResults:");
        // This Oracle default is kept only when non-hits are requested, and then earlyResults is
        // 0.
        int fetchSize = DBType.ORACLE.getPreferedFetchSize();
        if (options.isReturnsNonHits()) {
            earlyResultsParam.append(0);
        } else {
            // For example, a non-Markush search for hits gives "earlyResults:1024" with fetch size
            // 1024, while a Markush search gives "earlyResults:1" with fetch size 1.
            fetchSize = markushSearch ? FETCH_SIZE_MARKUSH_SEARCH : FETCH_SIZE_NORMAL_SEARCH;
            earlyResultsParam.append(fetchSize);
        }

        // The writer is seeded with the earlyResults option, and processOption renames or drops
        // individual options to produce the cartridge's syntax.
        JChemSearchOptionsWriter whereClauseOptsWriter = new JChemSearchOptionsWriter(new String[]{earlyResultsParam.toString()}) {

            @Override
            protected String[] processOption(final JChemSearchOptions all, final String opt) {
                if (opt.startsWith("returnNonHits:")) {
                    // The returnNonHits option is left out of the string; non-hit selection is
                    // carried instead by comparing jc_compare's result to 0.
                    return null;
                } else if (opt.startsWith("chemTermsFilter:")) {
                    String ctFilter = all.getChemTermsFilter();
                    return new String[]{"ctFilter:" + ctFilter};
                } else if (opt.startsWith("dissimilarityThreshold:")) {
                    // Dissimilarity is converted to similarity, so a threshold of 0.25 becomes
                    // "simThreshold:0.75".
                    String simThresholdOpt = "simThreshold:" + (1.0F - all.getDissimilarityThreshold());
                    return new String[]{simThresholdOpt};
                }
                return super.processOption(all, opt);
            }
        };

        // The server's JChem version is passed to generate together with the options.
        String jccVersion = dbInfo.getJChemCartServerJChemVersion();

        String optsString = whereClauseOptsWriter.generate(options, jccVersion);
        return Pair.of(optsString, fetchSize);
    }
}
