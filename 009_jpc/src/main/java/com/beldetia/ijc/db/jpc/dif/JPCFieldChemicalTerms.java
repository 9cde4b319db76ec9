/*
 * Models a JPC field whose values come from a PostgreSQL trigger function. The function computes a
 * chemical terms expression from the entity's structure column. getFormula recovers the expression
 * by parsing that function's source from pg_proc. As a side effect, it records the SQL type the
 * result is cast to. Changing the formula runs through FCTUpdater, which reuses that cast type.
 * The updater reinstalls the helper and trigger functions, recomputes the column for existing rows
 * and reloads the entity's data. Removing the field with its database artifacts drops the trigger
 * function.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.field.DBFieldAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.beldetia.dif.db.api.field.FieldAbstract;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.sql.ResultSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * IJC chemical terms field.
 */
@SuppressWarnings("deprecation")
public final class JPCFieldChemicalTerms extends DBFieldAbstractImpl
        implements DFFieldChemicalTermsCapability {

    private static final Logger LOG = Logger.getLogger(
            JPCFieldChemicalTerms.class.getName());
    /**
     * Set only when getFormula matches the function source. Until then it is null, and the updater
     * passes it straight to the SQL generators.
     */
    private volatile String castToType;

    private JPCFieldChemicalTerms(DFEntity parent, String id, String name,
            String description, String type, String[] colNames, int tableIndex) {
        super(id, name, description);
        init(parent, type, colNames, tableIndex, null);
    }

    private JPCFieldChemicalTerms(DFEntity parent, String id, String name,
            String type, String[] colNames, int tableIndex,
            List<PropInfo> xAttrs) {
        super(id, name, null);
        init(parent, type, colNames, tableIndex, xAttrs);
    }

    /**
     * Factory method to create a new instance.
     *
     * @param parent the owner of the field
     * @param id the guid of the field
     * @param name the name of the field
     * @param description the description of the field
     * @param type the type of the field
     * @param colNames physical column names
     * @param tableIndex the index of the table holding the columns
     * @param rw the DDL access
     * @return new field
     */
    public static JPCFieldChemicalTerms create(DFEntity parent, String id,
            String name, String description, String type, String[] colNames,
            int tableIndex, DFEnvironmentRW rw) {
        // The lock must be valid and must hold the DDL lock on the parent entity, checked by
        // testDDLLock, before any field is built.
        Preconditions.checkNotNull(rw, "rw cannot be null");
        Preconditions.checkArgument(rw.getLock().isValid(), "lock is invalid");
        Preconditions.checkNotNull(id, "id cannot be null");
        DBLockingUtilities.testDDLLock(parent, rw);
        final JPCFieldChemicalTerms field = new JPCFieldChemicalTerms(parent, id, name,
                description, type, colNames, tableIndex);
        return field;
    }

    /**
     * create JPC field based on the provided DTO.
     *
     * @param parent the owner of the field
     * @param dto the field specification
     * @param rw the DDL access
     * @return new IJC's chemical terms field
     */
    public static JPCFieldChemicalTerms create(DFEntity parent, FieldInfo dto,
            DFEnvironmentRW rw) {
        Preconditions.checkNotNull(rw, "rw cannot be null");
        Preconditions.checkArgument(rw.getLock().isValid(), "lock is invalid");
        DBLockingUtilities.testDDLLock(parent, rw);
        final List<String> cols = dto.getDBColumnNames();
        // Column names keep the DTO's order. The field later uses only the first column.
        final String[] colNames = cols.toArray(new String[cols.size()]);
        final JPCFieldChemicalTerms field = new JPCFieldChemicalTerms(parent, dto.getId(),
                dto.getName(), dto.getImplType(), colNames, dto.getTableIndex(),
                dto.getXAttributes());
        return field;
    }

    protected DBFieldDataTypeAbstractImpl createFieldType(String type,
            DFEntity entity, String[] colNames, List<PropInfo> xAttrs) {
        // The stored implementation type is mapped to a capability type before the basic field
        // type is built. The result is always marked Required.AUTO.
        final String capabilityType = DBImplPrivateConstants.getCapabilityType(type);
        final DBFieldDataTypeAbstractImpl dtImpl = (DBFieldDataTypeAbstractImpl) DBSchemaUtilities
                .createBasicFieldType(entity, capabilityType, colNames, xAttrs);
        dtImpl.setRequired(DFField.Required.AUTO);
        return dtImpl;
    }

    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FCTUpdater();
    }

    public String getFormula() {
        final String table = getTable();
        final String colTerm = getColumns().get(0).getColumnName();
        // Uses the same name derivation as JPCNewCTFieldNT when it creates the function, so the
        // lookup finds that function.
        final String fnName = JPCNewCTFieldNT.createCTFnName(table, colTerm);

        final DBSchemaImpl schema = getSchemaImpl();
        final JdbcTemplate jt = schema.getDatabasePlatform().getJdbcTemplate();

        final String sql = "SELECT prosrc FROM pg_proc WHERE proname = ?";

        final ResultSetExtractor<String> rse = (ResultSet rs) -> {
            // Only the first pg_proc row with this name is examined. No row, or a source that does
            // not match, yields null.
            if(rs.next()) {
                final String src = rs.getString("prosrc");
                Preconditions.checkNotNull(src, "procedure source");

                final String pattern;
                // The chemterm_safe pattern applies when the source calls that wrapper. Otherwise
                // the plain chemterm call is matched.
                if(src.contains("chemterm_safe(")) {
                    pattern = "chemterm_safe\\('(.+)'\\, NEW.(.+)\\)::(.+);";
                } else {
                    pattern = "chemterm\\('(.+)'\\, NEW.(.+)\\)::(.+);";
                }
                // DOTALL lets the groups span lines. The groups are greedy, so group 3 can run up
                // to the last semicolon in the source.
                final Pattern regex = Pattern.compile(pattern, Pattern.DOTALL);
                final Matcher regexMatcher = regex.matcher(src);

                if (regexMatcher.find()) {
                    String chemterm = regexMatcher.group(1);
                    final String type = regexMatcher.group(3);
                    // Because group 3 may span several statements, the type is cut at its first
                    // semicolon. For example, "integer;\nRETURN NEW" becomes "integer".
                    castToType = type.substring(0, type.indexOf(';'));
                    // Undoes SQL literal escaping, so an expression stored as 'it''s' comes back
                    // as it's.
                    chemterm = chemterm.replace("''", "'");
                    return chemterm;
                }
            }
            return null;
        };

        final String formula = jt.query(sql, rse, fnName);
        // A missing function or an unparsable source is logged and reported as an empty formula,
        // not null.
        if(formula == null) {
            LOG.log(Level.WARNING, "No chemical terms expression for column {0}", colTerm);
            return "";
        } else {
            return formula;
        }
    }

    public void setFormula(String formula, final DFEnvironmentRW env) {
        final FCTUpdater updater = new FCTUpdater();
        updater.setNewFormula(formula);
        // execute drives FCTUpdater.handleChanges, which rewrites the database function when the
        // formula really differs.
        updater.execute(env);
    }

    @Override
    public void removeField(List<OperationDefinition> ops, boolean deleteDatabaseArtifacts) {
        super.removeField(ops, deleteDatabaseArtifacts);
        // Without deleteDatabaseArtifacts, only the base removal runs, and the trigger function
        // stays in the database.
        if(deleteDatabaseArtifacts) {
            // delete trigger's function in the database.
            final TableSetInfo tsi = getEntityImpl().getTableSetInfo();
            final String table = tsi.getTableNames()[0].getTable();
            final String colTerm = getColumns().get(0).getColumnName();
            final String fn = JPCNewCTFieldNT.createCTFnName(table, colTerm);

            final DBSchemaImpl schema = getSchemaImpl();
            final JdbcTemplate jt = schema.getDatabasePlatform().getJdbcTemplate();

            // unqualified, as the function was created
            String sql = "DROP FUNCTION " + fn + "() CASCADE;";
            // With CASCADE, PostgreSQL also drops objects that depend on the function, such as the
            // trigger that calls it.
            jt.execute(sql);
        }
    }

    /**
     * Adds a formula change to the base updater's handling of name and description.
     */
    private final class FCTUpdater extends FieldAbstract.FUpdater {

        private String newFormula;

        private FCTUpdater() {
            super(JPCFieldChemicalTerms.this);
        }

        private void setNewFormula(String newFormula) {
            this.newFormula = newFormula;
            // The "formula" marker tells handleCTExpression that a formula was set on this
            // updater.
            updatedProps.add("formula");
        }

        private void handleCTExpression(final DFEnvironmentRW env) {
            if(updatedProps.contains("formula")) {
                // This call also refreshes castToType from the current function. That value is
                // then used to build the new function and the update statement.
                if (!Objects.equal(getFormula(), newFormula)) {
                    final JPCEntity entity = (JPCEntity) getEntityImpl();
                    final TableSetInfo tsi = entity.getTableSetInfo();
                    final String table = tsi.getTableNames()[0].getTable();
                    // The bare table name feeds the function name. The schema-qualified name is
                    // used for the row update.
                    final String tableWithSchema = tsi.getTableNames()[0].toString();
                    final DFField structField = DFFields.findStructureField(entity);
                    Preconditions.checkNotNull(structField, "Structure field cannot be null");
                    // The structure field's first physical column is the trigger's input.
                    final String colStruct = DifDaoUtils.columnNamesForField(structField)[0];
                    final String colTerm = getColumns().get(0).getColumnName();
                    final String fnChemtermSafe = JPCNewCTFieldNT.createChemtermSafeFunction();
                    final String fnName = JPCNewCTFieldNT.createCTFnName(table, colTerm);
                    final String fnSQL = JPCNewCTFieldNT.createSQLFunction(colStruct, colTerm,
                            fnName, newFormula, castToType);
                    final DFFeedback feedback = env.getFeedback();
                    feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE,
                            NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_updatingFn"), null);
                    final DBSchemaImpl schema = getSchemaImpl();
                    final JdbcTemplate jt = schema.getDatabasePlatform().getJdbcTemplate();
                    // The helper function is installed before the trigger function that uses it. A
                    // failure is logged, the steps after it still run, and it is thrown at the end.
                    RuntimeException failure = null;
                    try {
                        jt.execute(fnChemtermSafe);
                        // The helper must exist before the trigger function that calls it is
                        // created.
                        jt.execute(fnSQL);
                    } catch (Throwable th) {
                        final String msgFailed =
                                NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_triggerCTcreationFailed");
                        LOG.log(Level.WARNING, msgFailed, th);
                        failure = new IllegalStateException(msgFailed, th);
                    }

                    feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE,
                            NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_calculatingCTs"), null);
                    // Recomputes the term for rows already in the table, since the trigger only
                    // affects later writes. A failure here is also logged and thrown at the end.
                    final String sql = JPCNewCTFieldNT.createSQLUpdate(
                            tableWithSchema, colStruct, colTerm, newFormula, castToType);
                    try {
                        // Runs even if installing the functions failed, so existing rows are still
                        // recomputed with the new expression.
                        jt.execute(sql);
                    } catch (Throwable th) {
                        final String msgFailed =
                                NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_fieldCTcreationFailed");
                        LOG.log(Level.WARNING, msgFailed, th);
                        if (failure == null) {
                            failure = new IllegalStateException(msgFailed, th);
                        }
                    }

                    final DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
                    // The data is reloaded whether or not a step failed. Only then is the first
                    // recorded failure thrown.
                    edp.reloadData();
                    if (failure != null) {
                        throw failure;
                    }
                }
            }
        }

        /**
         * Name and description are handled before the expression, so they are applied even when
         * the database steps fail.
         */
        protected void handleChanges(final DFEnvironmentRW env) {
            handleName();
            handleDescription();
            handleCTExpression(env);
        }
    }
}
