/*
 * A field whose database column is filled from a chemical terms expression that is stored inside a
 * database function. getFormula finds the function for the column, reads its source lines from
 * all_source, and extracts the text of the chemterm('...', molecule) call. setFormula runs
 * FCTUpdater, which acts only when the expression actually changes. It then drops the old trigger
 * and function, recomputes the column through a newly named function, recreates the trigger and
 * reloads the entity data. removeField drops the same trigger and function when database artifacts
 * are deleted.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.field.DBFieldAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.beldetia.dif.db.api.field.FieldAbstract;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DBFieldCapability;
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

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Class for managing JCartridgeChemicalTermsField's chemical term expressions
 *
 */
public class JCCFieldChemicalTerms extends DBFieldAbstractImpl implements DFFieldChemicalTermsCapability {
    private static final Logger LOG = Logger.getLogger(JCCFieldChemicalTerms.class.getName());

    private JCCFieldChemicalTerms(String id, String name, String desc) {
        super(id, name, desc);
    }

    /**
     * Direct construction path: it carries a description but passes no extra attributes to init.
     */
    private JCCFieldChemicalTerms(DFEntity parent, String id, String name, String description, String type, String[] colNames, int tableIndex) {
        super(id, name, description);

        init(parent, type, colNames, tableIndex, null);
    }

    /**
     * DTO path: the description is null and the DTO's extra attributes go to init.
     */
    private JCCFieldChemicalTerms(DFEntity parent, String id, String name, String type, String[] colNames, int tableIndex, List<PropInfo> xAttrs) {
        super(id, name, null);

        init(parent, type, colNames, tableIndex, xAttrs);
    }

    /**
     * Requires a non-null environment holding a valid lock and a non-null id. It also checks the
     * DDL lock on the parent before building the field.
     */
    public static JCCFieldChemicalTerms create(
        DFEntity parent,
        String id,
        String name,
        String description,
        String type,
        String[] colNames,
        int tableIndex,
        DFEnvironmentRW rw)
    {
        Preconditions.checkNotNull(rw, "rw cannot be null");
        Preconditions.checkArgument(rw.getLock().isValid(), "lock is invalid");

        Preconditions.checkNotNull(id, "id cannot be null");

        DBLockingUtilities.testDDLLock(parent, rw);

        JCCFieldChemicalTerms field = new JCCFieldChemicalTerms(parent, id, name, description, type, colNames, tableIndex);

        return field;
    }

    /**
     * Same lock checks as the other factory, but no null check on the id; the DTO's column list is
     * copied into an array.
     */
    public static JCCFieldChemicalTerms create(DFEntity parent, FieldInfo dto, DFEnvironmentRW rw) {
        Preconditions.checkNotNull(rw, "rw cannot be null");
        Preconditions.checkArgument(rw.getLock().isValid(), "lock is invalid");

        DBLockingUtilities.testDDLLock(parent, rw);

        List<String> cols = dto.getDBColumnNames();

        String[] colNames = cols.toArray(new String[cols.size()]);

        JCCFieldChemicalTerms field = new JCCFieldChemicalTerms(
            parent,
            dto.getId(),
            dto.getName(),
            dto.getImplType(),
            colNames,
            dto.getTableIndex(),
            dto.getXAttributes());

        return field;
    }

    /**
     * The type string is mapped to a capability type, and every field made here is set to
     * Required.AUTO whatever its data type.
     */
    protected DBFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, String[] colNames, List<PropInfo> xAttrs) {
        String capabilityType = DBImplPrivateConstants.getCapabilityType(type);

        DBFieldDataTypeAbstractImpl dtImpl = (DBFieldDataTypeAbstractImpl) DBSchemaUtilities.createBasicFieldType(entity, capabilityType, colNames, xAttrs);

        dtImpl.setRequired(DFField.Required.AUTO);

        return dtImpl;
    }

    /**
     * Returning FCTUpdater makes the updater handle the expression as well as the name and
     * description.
     */
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FCTUpdater();
    }

    /**
     * The schema comes from the first table name and the term column from the first field column.
     * When no function is found for that column, an empty string is returned instead of null.
     */
    public String getFormula() {
        JCCEntity entity = (JCCEntity) getEntityImpl();
        TableSetInfo tsi = entity.getTableSetInfo();
        String schema = tsi.getTableNames()[0].getSchema();
        String colTerm = ((DBFieldCapability.DBColumn) getColumns().get(0)).getColumnName();

        JdbcTemplate jt = getSchemaImpl().getDatabasePlatform().getJdbcTemplate();

        String fnName = JCCNewCTFieldNT.findCTFunctionName(jt, schema, colTerm);

        if(fnName == null)  return "";

        // With a null schema the owner filter is left out, and the bind arguments below change to
        // match. ORDER BY line rebuilds the function source in order.
        final String sql = "SELECT text FROM all_source WHERE type = 'FUNCTION'" + (schema != null ? " AND owner = ?" : "") + "   AND name = ? ORDER BY line";

            // Joins every source line into one body; a null text value fails with
            // NullPointerException.
            final ResultSetExtractor<String> rse = rs -> {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    String text = rs.getString("text");
                    Preconditions.checkNotNull(text, "text");
                    sb.append(text);
                }
                
                final String body = sb.toString();
                // DOTALL lets the expression span several source lines, and the greedy group runs
                // to the last "', molecule)". Doubled quotes are then unescaped as in SQL
                // literals. For example, chemterm('a''b', molecule) yields a'b.
                Pattern regex = Pattern.compile("chemterm\\('(.+)'\\, molecule\\)", Pattern.DOTALL);
                Matcher regexMatcher = regex.matcher(body); 
                
                if (regexMatcher.find( )) {
                    String chemterm = regexMatcher.group(1);                   
                    chemterm = chemterm.replace("''", "'");
                    return chemterm;
                } else {
                    return null;
                }
            };

            // Yields null when there are no rows or no match; that case is logged as a warning and
            // turned into an empty string.
            String formula = schema != null ? jt.query(sql, rse, schema, fnName) : jt.query(sql, rse, fnName);

            if(formula == null) {
                LOG.log(Level.WARNING, "No chemical terms expression for column {0}", colTerm);
                return "";
            }

            return formula;
    }

    /**
     * Records the new formula as the updated property "formula" and runs the updater with the
     * given environment.
     */
    public void setFormula(String formula, DFEnvironmentRW env) {
        FCTUpdater updater = new FCTUpdater();

        updater.setNewFormula(formula);

        updater.execute(env);
    }

    @Override
    public void removeField(List<OperationDefinition> ops, boolean deleteDatabaseArtifacts) {
        // The superclass removal runs first. The trigger and function are dropped only when
        // deleteDatabaseArtifacts is true.
        super.removeField(ops, deleteDatabaseArtifacts);

        if (deleteDatabaseArtifacts) {
            TableSetInfo tsi = getEntityImpl().getTableSetInfo();
            SchemaQualifiedName tn = tsi.getTableNames()[0];
            String schema = tn.getSchema();
            String table = tn.getTable();
            String tableWithSchema = tn.toString();
            String colTerm = ((DBFieldCapability.DBColumn) getColumns().get(0)).getColumnName();
            JdbcTemplate jt = getSchemaImpl().getDatabasePlatform().getJdbcTemplate();

            JCCNewCTFieldNT.dropCTTriggerIfExists(jt, tableWithSchema, table, colTerm);
            JCCNewCTFieldNT.dropCTFunctionIfExists(jt, schema, colTerm);
        }
    }

    // ---------- -inner classes-------------------------------------------------------------------

    private final class FCTUpdater extends FieldAbstract.FUpdater {
        /**
         * The pending expression; it is used only while "formula" is in updatedProps.
         */
        private String newFormula;

        private FCTUpdater(){
            super(JCCFieldChemicalTerms.this);
        }

        private void setNewFormula(String newFormula) {
            this.newFormula = newFormula;
            updatedProps.add("formula");
        }

        private void handleCTExpression(DFEnvironmentRW env) {
            // Returns early when no formula was set or it equals the current stored expression.
            // That comparison reads the database through getFormula, and Objects.equal treats two
            // nulls as equal.
            if (!updatedProps.contains("formula") || Objects.equal(JCCFieldChemicalTerms.this.getFormula(), newFormula))
                return;

            JCCEntity entity = (JCCEntity) JCCFieldChemicalTerms.this.getEntityImpl();
            TableSetInfo tsi = entity.getTableSetInfo();
            SchemaQualifiedName tn = tsi.getTableNames()[0];
            String schema = tn.getSchema();
            String table = tn.getTable();
            String tableWithSchema = tn.toString();
            DFField structField = DFFields.findStructureField(entity);
            // The structure field's first column is the input the function reads, so an entity
            // without a structure field fails here with NullPointerException.
            Preconditions.checkNotNull(structField, "Structure field cannot be null");
            String colStruct = DifDaoUtils.columnNamesForField(structField)[0];
            DBFieldCapability.DBColumn colTerm = (DBFieldCapability.DBColumn) JCCFieldChemicalTerms.this.getColumns().get(0);
            String colTermName = colTerm.getColumnName();
            DBDatabaseInfo.ColumnSQLType colTermType = colTerm.getColumnType();

            DFFeedback feedback = env.getFeedback();

            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_dropTrigger"), null);

            JdbcTemplate jt = JCCFieldChemicalTerms.this.getSchemaImpl().getDatabasePlatform().getJdbcTemplate();

            // The existing trigger and function for this column are removed before the
            // replacements are created.
            JCCNewCTFieldNT.dropCTTriggerIfExists(jt, tableWithSchema, table, colTermName);
            JCCNewCTFieldNT.dropCTFunctionIfExists(jt, schema, colTermName);

            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_calculatingCTs"), null);

            String fnName = JCCNewCTFieldNT.createCTFunctionName(colTermName);
            // function name gets a seconds timestamp suffix
            fnName += "_" + (System.currentTimeMillis() / 1000L);

            // Recomputes every value in the term column with the new function name and expression.
            JCCNewCTFieldNT.updateCTColumn(jt, tableWithSchema, colStruct, colTermName, colTermType, fnName, newFormula);

            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_creatingTrigger"), null);

            // The trigger links the structure column to the term column through the new function.
            JCCNewCTFieldNT.createCTTrigger(jt, tableWithSchema, table, colStruct, colTermName, fnName);

            DFEntityDataProvider edp = DFEntityDataProviders.find(entity);

            // Reloads the data provider so cached rows show the recomputed column values.
            edp.reloadData();
        }

        /**
         * Name and description are applied before the expression; only the expression step touches
         * the database here.
         */
        protected void handleChanges(DFEnvironmentRW env) {
            handleName();
            handleDescription();
            handleCTExpression(env);
        }
    }
}
