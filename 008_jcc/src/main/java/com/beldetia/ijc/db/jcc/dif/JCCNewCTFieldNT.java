package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldAbstractNT;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.ijc.db.jcc.query.JCCAppenderFactory;
import com.beldetia.ijc.db.sgc.dif.SGCNewCTFieldNTO;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.DBDatabaseInfo.NativeType;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFNewTypeWellKnownOptions.DBColumnInfo;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.df.util.CTFieldType;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Implements new chemical terms field.
 *
 */
public final class JCCNewCTFieldNT extends DBNewFieldAbstractNT {

    private static final Logger LOG = Logger.getLogger(JCCNewCTFieldNT.class.getName());


    // public methods, main and static creators
    // =========================================


    public static JCCNewCTFieldNT create(DBFieldsContainer dbFieldsContainer) {
        return new JCCNewCTFieldNT(dbFieldsContainer);
    }


    /**
     * Private so that instances are only made through create().
     */
    private JCCNewCTFieldNT(DBFieldsContainer dbFieldsContainer) {
        // The string passed here is handed to the superclass as is and not used elsewhere in this
        // class.
        super(dbFieldsContainer, /*becs=*/"IJC_Default_Implementation_v1_DBChemicalTermsField");
    }


    // public methods, accessors and converters
    // =========================================


    @Override
    public String getName() {
        return NbBundle.getMessage(JCCNewCTFieldNT.class, "NAME_chemTerms"); // NOI18N
    }


    @Override
    public List<Class> getCapabilityTypes() {
        // A new list is built on each call, so callers may change it without affecting this type.
        List<Class> list = new ArrayList<Class>();
        list.add(DBFieldCapability.class);
        list.add(DFFieldChemicalTermsCapability.class);
        return list;
    }


    // protected methods
    // ==================


    @Override
    protected SGCNewCTFieldNTO createOptions() {
        return new SGCNewCTFieldNTO(getFieldsContainer(),
                NbBundle.getMessage(JCCNewCTFieldNT.class, "NAME_newChemTerms"), getType());
    }


    @Override
    protected DFField createField() {
        throw new UnsupportedOperationException("Not supported yet."); // NOI18N
    }


    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet."); // NOI18N
    }


    /**
     * Creates operations for adding new chemical term field.
     * 
     * @param ops
     * @return id of newly added chemical term field 
     */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        SGCNewCTFieldNTO opts = opts();

        JCCEntity entity = getEntity();
        TableSetInfo tsi = entity.getTableSetInfo();
        // Only the first configured column is used, both here and when the column is filled in
        // create().
        DBColumnInfo col = opts.getColumns()[0];
        String colName = col.getColumnName();
        CTFieldType ctFieldType = opts.getType();
        Class<?> colClass = ctFieldType.getClassForType();
        NativeType nativeTypeDef = col.getNativeTypeDefinition();
        String colDefinition = nativeTypeDef.columnDefinition();
        String nativeType = nativeTypeDef.getNativeType();
        Map<String, String> xAttributes = opts.getXAttributes();

        // add column
        OperationDefinition createColumnOpDef = OperationDefinitionFactory.addColumn(
                tsi, 0, colName, colClass, nativeType, colDefinition, entity, false);
        ops.add(createColumnOpDef);

        // add field
        String fieldId = Utils.createGuid();
        
        DBSchemaImpl schema = getSchemaImpl();
        OperationDefinition createFieldOpDef = OperationDefinitionFactory.addField(
                schema.getId(), entity.getId(), fieldId, createColumnOpDef.getID(),
                opts.getNewDFItemName(), ctFieldType.getTypeImplConstant(),
                0, AbstractFieldInfo.Required.AUTO, xAttributes);
        ops.add(createFieldOpDef);
        
        return fieldId;
    }


    /**
     * Creates a chemical terms field and populates it, then sets it realtime.
     */
    @Override
    public Collection<DFField> create(DFEnvironmentRW env) {
        // The superclass runs the operations from createOperations(). Only after that do the
        // column and the structure field exist, so the database function, the UPDATE and the
        // trigger can be created.
        Collection<DFField> fields = super.create(env);
        // next() throws if the collection is empty. The null check that follows only catches a
        // null element.
        DFField newField = fields.iterator().next();
        Preconditions.checkNotNull(newField, "Chemical term field creation failed");
        SGCNewCTFieldNTO opts = opts();
        String formula = opts.getFormula();
        DBColumnInfo colTerm = opts.getColumns()[0];
        String colTermName = colTerm.getColumnName();
        ColumnSQLType colTermType = colTerm.getNativeTypeDefinition().getColumnType();
        JCCEntity entity = getEntity();
        TableSetInfo tsi = entity.getTableSetInfo();
        SchemaQualifiedName tn = tsi.getTableNames()[0];
        String table = tn.getTable();
        String tableWithSchema = tn.toString();
        // The term is computed from the entity's structure column, so an entity without a
        // structure field is rejected.
        DFField structField = DFFields.findStructureField(entity);
        Preconditions.checkNotNull(structField, "Structure field cannot be null");
        String colStruct = DifDaoUtils.columnNamesForField(structField)[0];
        DFFeedback feedback = env.getFeedback();
        feedback.addMessage(DFFeedback.Type.PROGRESS_NAME,
                NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_calculatingCTs"), null); // NOI18N
        JdbcTemplate jt = getSchemaImpl().getDatabasePlatform().getJdbcTemplate();
        String fnName = createCTFunctionName(colTermName);
        // A suffix in whole seconds keeps names unique across re-creations. For example,
        // 1234567890123 ms becomes "FN_LOGP_1234567890" for column "logp". findCTFunctionName()
        // relies on this digits-only suffix.
        fnName = fnName + "_" + (System.currentTimeMillis() / 1000);
        // A failure in creating the function is thrown, so no trigger is created. Failures in
        // updating rows are only logged, so the fields are still returned with the column
        // possibly unfilled.
        updateCTColumn(jt, tableWithSchema, colStruct, colTermName, colTermType, fnName, formula);

        feedback.addMessage(DFFeedback.Type.PROGRESS_NAME,
                NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_creatingTrigger"), null); // NOI18N
        // The trigger gets its own timestamp suffix, which may differ from the function's. It
        // calls the function under fnName, so the function must be created first.
        createCTTrigger(jt, tableWithSchema, table, colStruct, colTermName, fnName);
        // Reloading makes the values computed in the database visible to the entity's data.
        DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        edp.reloadData();

        return fields;
    }


    /**
     * Returns the name of the chemical term function for the column.
     * @param column
     * @return
     */
    public static String createCTFunctionName(String column) {
        // Locale.US keeps upper-casing independent of the default locale, for example a Turkish
        // dotless i.
        return "FN_" + column.toUpperCase(Locale.US); // NOI18N
    }


    /**
     * Returns the name of the chemical term trigger for the column.
     * @param column
     * @return
     */
    public static String createCTTriggerName(String column) {
        return "CT_" + column.toUpperCase(Locale.US); // NOI18N
    }


    public static void createCTFunction(
            JdbcTemplate jt, String fnName,
            ColumnSQLType colTermType,
            String formula) {
        // The SQL is built outside the try block, so an unsupported column type propagates as an
        // AssertionError instead of being logged.
        String sql = sqlCreateCTFunction(fnName, colTermType, formula);

        // A failure is logged and thrown, so the callers stop before the UPDATE.
        try {
            jt.execute(sql);
        } catch (Throwable th) {
            String msgFailed = NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_fieldCTcreationFailed"); // NOI18N
            LOG.log(Level.SEVERE, msgFailed, th);
            throw new RuntimeException(msgFailed, th);
        }
    }


    /**
     * Drops the CT function for the given column, if exists.
     * @param jt
     * @param schema
     * @param colTerm
     */
    public static void dropCTFunctionIfExists(JdbcTemplate jt, String schema, String colTerm) {
        // At most one matching function is dropped, as chosen by findCTFunctionName().
        String oldFn = findCTFunctionName(jt, schema, colTerm);
        if (oldFn == null) {
            return;
        }

        String sql = "DROP FUNCTION " + oldFn; // NOI18N

        try {
            jt.execute(sql);
        } catch (DataAccessException ex) {
            throw new RuntimeException("Failed to drop CT function", ex); // NOI18N
        }
    }


    /**
     * Finds the name of a CT function for the column, or returns null if not found.
     * @param jt
     * @param schema
     * @param colTerm
     * @return
     */
    public static String findCTFunctionName(JdbcTemplate jt, String schema, String colTerm) {
        String fnName = createCTFunctionName(colTerm);
        // With a null schema, the owner filter and its bind argument are left out, and functions
        // of every visible owner are searched. In LIKE, "_" matches any single character, so the
        // pattern is looser than the name.
        String sql
                = "SELECT object_name FROM all_objects WHERE object_type = 'FUNCTION'" // NOI18N
                + (schema != null ? " AND owner = ?" : "") // NOI18N
                + "   AND object_name LIKE ?" // NOI18N
                ;
        Object[] args = schema != null
                ? new Object[]{schema, fnName + "_%"} // NOI18N
                : new Object[]{fnName + "_%"}; // NOI18N

        List<String> fns;
        try {
            // A query failure is treated the same as no function found.
            fns = jt.queryForList(sql, String.class, args);
        } catch (DataAccessException ex) {
            LOG.log(Level.INFO, "Failed to retrieve CT function names", ex); // NOI18N
            return null;
        }

        // filter out names that differ beyond the timestamp, such as FN_H_ALTERNATIVE
        // vs. FN_H_15323234234

        switch (fns.size()) {
            case 0:
                return null;

            default:
                for (String fn : fns) {
                    // The LIKE pattern guarantees at least fnName.length() + 1 characters, so this
                    // substring cannot go out of range. The +1 skips the "_" separator:
                    // "FN_H_15323234234" gives "15323234234".
                    String end = fn.substring(fnName.length() + 1);
                    if (fn.startsWith(fnName + "_") && end.matches("[0-9]+")) {    // NOI18N
                        // The query has no ORDER BY, so when several names qualify, which one is
                        // returned depends on row order.
                        return fn;
                    }
                }
                break;
        }

        return null;
    }


    private static String sqlCreateCTFunction(
            String fnName,
            ColumnSQLType colTermType,
            String formula) {
        // The cleaned formula is placed inside a single-quoted literal in the function body.
        formula = JCCAppenderFactory.cleanUpChemTerms(formula);
        
        // Only FLOAT goes through TO_BINARY_DOUBLE, with NANVL turning NaN into NULL. NUMBER
        // returns the chemterm result directly.
        boolean decimal = colTermType == ColumnSQLType.FLOAT;
        String returnType;
        switch (colTermType) {
            case FLOAT:
            case NUMBER:
                returnType = "NUMBER"; // NOI18N
                break;
            case VARCHAR2:
                returnType = "VARCHAR2"; // NOI18N
                break;
            default:
                throw new AssertionError("Unsupported type " + colTermType); // NOI18N
        }

        String sql = "CREATE FUNCTION " + fnName + " (molecule in CLOB) \n" // NOI18N
                + "RETURN " + returnType + " IS \n" // NOI18N
                + "BEGIN \n" // NOI18N
                + "   RETURN "  // NOI18N
                + (decimal ? "NANVL(TO_BINARY_DOUBLE(" : "") // NOI18N
                + "CHORAL_OWNER.chemterm('" + formula + "', molecule)" // NOI18N
                + (decimal ? "), NULL)" : "") // NOI18N
                + "; \nEXCEPTION \n    WHEN OTHERS THEN \n        RETURN NULL; \nEND;" // NOI18N
                ;

        return sql;
    }


    public static void updateCTColumn(
            JdbcTemplate jt,
            String tableWithSchema, String colStruct,
            String colTerm, ColumnSQLType colTermType,
            String fnName, String formula) {

        // The function must exist before the UPDATE, which calls it by name.
        createCTFunction(jt, fnName, colTermType, formula);

        String sql = sqlUpdateCTColumn(tableWithSchema, colStruct, colTerm, fnName);
        try {
            long start = System.currentTimeMillis();
            int rows = jt.update(sql);
            long time = System.currentTimeMillis() - start;
            LOG.log(Level.INFO, "Updated {0} rows in {1} ms", new Object[]{rows, time}); // NOI18N
        } catch (Throwable th) {
            String msgFailed = NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_fieldCTcreationFailed"); // NOI18N
            LOG.log(Level.WARNING, msgFailed, th);
        }
    }


    private static String sqlUpdateCTColumn(
            String tableWithSchema, String colStruct, String colTerm, String fnName) {
        // Rows whose structure is NULL are not touched and keep their current term value.
        String sql = "UPDATE " + tableWithSchema + " SET " + colTerm + " = " + fnName // NOI18N
                + "(" + colStruct + ") WHERE " +colStruct + " IS NOT NULL"; // NOI18N
        return sql;
    }


    public static void createCTTrigger(
            JdbcTemplate jt, String tableWithSchema, String table,
            String colStruct, String colTerm, String fnName) {
        String sql = sqlCreateCTTrigger(tableWithSchema, colStruct, colTerm, fnName);
        try {
            jt.execute(sql);
        } catch (Throwable th) {
            String msgFailed = NbBundle.getMessage(JCCNewCTFieldNT.class, "MSG_triggerCTcreationFailed"); // NOI18N
            LOG.log(Level.WARNING, msgFailed, th);
        }
    }


    /**
     * Drops the CT trigger for the colTerm column, if exists.
     * @param jt
     * @param tableWithSchema
     * @param table
     * @param colTerm
     */
    public static void dropCTTriggerIfExists(
            JdbcTemplate jt, String tableWithSchema, String table, String colTerm) {
        String oldTrigger = findCTTriggerName(jt, table, colTerm);
        if (oldTrigger == null) {
            return;
        }

        String sql = "DROP TRIGGER " + oldTrigger; // NOI18N

        try {
            jt.execute(sql);
        } catch (DataAccessException ex) {
            throw new RuntimeException("Failed to drop CT trigger", ex); // NOI18N
        }
    }


    /**
     * Finds the name of a trigger with the given colTerm column, or returns null if not found.
     * @param jt
     * @param table
     * @param colTerm
     * @return name of the trigger or null if not found
     */
    private static String findCTTriggerName(JdbcTemplate jt, String table, String colTerm) {
        String triggerName = createCTTriggerName(colTerm);
        // user_triggers only lists triggers owned by the connected user. Dictionary names are
        // upper case, so the table name is upper-cased in the bind value.
        String sql = "SELECT trigger_name FROM user_triggers WHERE table_name = ?" // NOI18N
                + "     AND trigger_name LIKE ?"; // NOI18N

        List<String> triggers;
        try {
            triggers = jt.queryForList(sql, String.class,
                    table.toUpperCase(Locale.US), triggerName + "_%"); // NOI18N
        } catch (DataAccessException ex) {
            LOG.log(Level.INFO, "Failed to retrieve CT trigger names", ex); // NOI18N
            return null;
        }

        // filter out names that differ beyond the timestamp, such as:
        // CT_HYDR_ALTERNATIVE vs. CT_HYDR_15323234234

        switch (triggers.size()) {
            case 0:
                return null;

            default:
                // As with functions, only a purely numeric suffix after "CT_<COL>_" counts.
                for (String trigger: triggers) {
                    String end = trigger.substring(triggerName.length() + 1);
                    if (trigger.startsWith(triggerName + "_") && end.matches("[0-9]+")) { // NOI18N
                        return trigger;
                    }
                }
                break;
        }

        return null;
    }


    private static String sqlCreateCTTrigger(
            String tableWithSchema, String colStruct, String colTerm, String fnName) {
        String triggerName = createCTTriggerName(colTerm);
        triggerName = triggerName + "_" + (System.currentTimeMillis() / 1000);

        // The row-level BEFORE trigger keeps the term column in step on every insert and update. A
        // NULL structure sets the term to NULL, matching the UPDATE's skip of NULL rows.
        String sql = "CREATE TRIGGER " + triggerName + " \n" // NOI18N
                + "BEFORE INSERT OR UPDATE ON " + tableWithSchema + " \n" // NOI18N
                + "FOR EACH ROW \n" // NOI18N
                + "BEGIN \n" // NOI18N
                + "  IF :NEW." + colStruct + " IS NULL THEN \n" // NOI18N
                + "    :NEW." + colTerm + " := NULL; \n" // NOI18N
                + "  ELSE \n" // NOI18N
                + "    :NEW." + colTerm + " := "  // NOI18N
                + fnName + "(:NEW." + colStruct + ");\n" // NOI18N
                + "  END IF; \n" // NOI18N
                + "END; \n" // NOI18N
                ;
        return sql;
    }


    private SGCNewCTFieldNTO opts() {
        // Safe only because createOptions() returns an SGCNewCTFieldNTO.
        return (SGCNewCTFieldNTO) getOptions();
    }


    private JCCEntity getEntity() {
        return (JCCEntity) getEntityImpl();
    }

    
}
