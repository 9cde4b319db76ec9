/*
 * Creates a Chemical Terms field on an entity whose table has a Molecule structure column, and
 * keeps its value computed inside the database. createOperations queues an add-column operation,
 * then an add-field operation that refers to that column operation by ID, and returns the new
 * field's GUID. The base create(env) runs those operations. This class's override then installs a
 * chemterm_safe helper, a per-column plpgsql trigger function and a trigger. It fills the existing
 * rows with one UPDATE and reloads the entity's data. Options and entity come from opts() and
 * getEntity(), which cast the base-class objects to SGCNewCTFieldNTO and JPCEntity.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBNewFieldAbstractNT;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.ijc.db.jpc.query.JPCAppenderFactory;
import com.beldetia.ijc.db.sgc.dif.SGCNewCTFieldNTO;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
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
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Chemical Terms field creation for JPC entities.
 */
public final class JPCNewCTFieldNT extends DBNewFieldAbstractNT {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger(JPCNewCTFieldNT.class.getName());

    // uses SGCNewCTFieldNTO as options
    /**
     * Create new instance of this NT.
     *
     * @param container parent field container
     * @return new NT instance
     */
    public static JPCNewCTFieldNT create(final DBFieldsContainer container) {
        // This is the only way to get an instance, because the constructor is private.
        return new JPCNewCTFieldNT(container);
    }

    /**
     * Private constructor.
     *
     * @param container fields container
     */
    private JPCNewCTFieldNT(final DBFieldsContainer container) {
        super(container, "IJC_Default_Implementation_v1_DBChemicalTermsField");
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(JPCNewCTFieldNT.class, "NAME_chemTerms");
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Builds a new mutable list on every call, so callers may change it without affecting
        // later calls.
        final List<Class> list = new ArrayList<>();
        list.add(DBFieldCapability.class);
        list.add(DFFieldChemicalTermsCapability.class);
        return list;
    }

    @Override
    protected SGCNewCTFieldNTO createOptions() {
        // The options start from the container, a localized default field name and the type held
        // by this NT; createOperations and create read them back through opts().
        return new SGCNewCTFieldNTO(getFieldsContainer(),
                                          NbBundle.getMessage(JPCNewCTFieldNT.class, "NAME_newChemTerms"),
                                          getType());
    }

    @Override
    protected DFField createField() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected DFField createField(final FieldInfo dto, final DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected String createOperations(final List<OperationDefinition> ops) {
        final SGCNewCTFieldNTO opts = opts();

        final JPCEntity entity = getEntity();
        final TableSetInfo tsi = entity.getTableSetInfo();

        // new column:
        final DFNewTypeWellKnownOptions.DBColumnInfo col = opts.getColumns()[0];
        final String colName = col.getColumnName();
        final CTFieldType ctFieldType =  opts.getType();
        // The Java class of the column follows from the chosen Chemical Terms type, not from the
        // native SQL type below.
        final Class<?> colClass = ctFieldType.getClassForType();

        final DBDatabaseInfo.NativeType nativeTypeDef = col.getNativeTypeDefinition();
        final String colDefinition = nativeTypeDef.columnDefinition();
        final String nativeType = nativeTypeDef.getNativeType();


        // The extended attributes pass unchanged into the add-field operation.
        final Map<String, String> xAttributes = opts.getXAttributes();

        // create a add-column operation
        final OperationDefinition createColumnOpDef =
                OperationDefinitionFactory.addColumn(tsi, 0,
                                                     colName, colClass, nativeType, colDefinition,
                                                     entity, false);
        // The column operation must be queued first, because the field operation below links to it
        // through createColumnOpDef.getID().
        ops.add(createColumnOpDef);

        // create a add-field operation
        final String fieldId = Utils.createGuid();
        final DBSchemaImpl schema = getSchemaImpl();
        final OperationDefinition createFieldOpDef =
                OperationDefinitionFactory.addField(schema.getId(), entity.getId(), fieldId,
                                                    createColumnOpDef.getID(),
                                                    opts.getNewDFItemName(),
                                                    ctFieldType.getTypeImplConstant(),
                                                    0, AbstractFieldInfo.Required.AUTO,
                                                    xAttributes);
        ops.add(createFieldOpDef);

        return fieldId;
    }

    @Override
    public Collection<DFField> create(final DFEnvironmentRW env) {
        // The base create runs the queued operations and the first returned field is taken as the
        // new one; an empty collection would throw from next() before the null check is reached.
        final Collection<DFField> fields = super.create(env);
        final DFField newField = fields.iterator().next();
        Preconditions.checkNotNull(newField, "Chemical term field creation failed");

        final SGCNewCTFieldNTO opts = opts();
        
        String formula = opts.getFormula();

        final GenericColumnType dbType =  opts.getType().getGenericType();
        final String colTerm = opts.getColumns()[0].getColumnName();

        final JPCEntity entity = getEntity();
        final TableSetInfo tsi = entity.getTableSetInfo();
        // The bare table name goes into the function name, and the schema-qualified name goes into
        // the trigger and UPDATE statements.
        final String table = tsi.getTableNames()[0].getTable();
        final String tableWithSchema = tsi.getTableNames()[0].toString();

        // The entity must already have a structure field; its first column is the input from which
        // every term value is computed.
        final DFField structField = DFFields.findStructureField(entity);
        Preconditions.checkNotNull(structField, "Structure field cannot be null");
        final String colStruct = DifDaoUtils.columnNamesForField(structField)[0];

        final DFFeedback feedback = env.getFeedback();
        feedback.addMessage(DFFeedback.Type.PROGRESS_NAME,
                            NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_creatingFnTrigger"),
                            null);

        final DBSchemaImpl schema = getSchemaImpl();
        final JdbcTemplate jt = schema.getDatabasePlatform().getJdbcTemplate();
        // The type is appended after "::" in the generated SQL, so BOOLEAN yields
        // chemterm_safe(...)::FLOAT::INTEGER, a text-to-float-to-integer cast chain; other types
        // use the generic type id directly.
        final String type = (dbType == GenericColumnType.BOOLEAN) ? "FLOAT::INTEGER" : dbType.getId();
        final String fnChemtermSafe = createChemtermSafeFunction();
        final String fnName = createCTFnName(table, colTerm);
        final String fnSQL = createSQLFunction(colStruct, colTerm, fnName, formula, type);
        final String triggerSQL = createSQLTrigger(tableWithSchema, colStruct, colTerm, fnName);


        // The order matters: the trigger function calls chemterm_safe and the trigger calls the
        // function. Any failure is only logged, so the field stays created even without a trigger.
        try {
            //   1. create the chemterm_safe helper function
            jt.execute(fnChemtermSafe);


            //   2. create a trigger function
            jt.execute(fnSQL);
            //   3. create the trigger
            jt.execute(triggerSQL);
        } catch (final Throwable ex) {
            final String msgFailed = NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_triggerCTcreationFailed");
            LOG.log(Level.WARNING, msgFailed, ex);
        }

        feedback.addMessage(DFFeedback.Type.PROGRESS_NAME,
                            NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_calculatingCTs"),
                            null);

        // update entity rows
        final String sql = createSQLUpdate(tableWithSchema, colStruct, colTerm, formula, type);

        try {
            jt.execute(sql);
        } catch (final Throwable ex) {
            final String msgFailed = NbBundle.getMessage(JPCNewCTFieldNT.class, "MSG_fieldCTcreationFailed");
            LOG.log(Level.WARNING, msgFailed, ex);
        }

        // reload entity
        final DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        // Reloads the entity so the values just written by the UPDATE become visible through its
        // data provider.
        edp.reloadData();

        return fields;
    }

    /**
     * For example, table "Compounds" and column "LogP" give "ctfn_compounds_logp";
     * createSQLFunction and createSQLTrigger must use this same name.
     */
    public static String createCTFnName(final String table, final String column) {
        // lower case, as PostgreSQL stores the unquoted name the function is created with
        return ("ctfn_"+table+"_"+column).toLowerCase(Locale.US);
    }

    private static String createCTTriggerName(final String column) {
        // The name depends only on the column, so it is unique only per table, which is the scope
        // PostgreSQL uses for trigger names.
        return "cttr_"+column;
    }

    /**
     * Generates function for chemterm.
     * @return the sql function for chemterm operation.
     */
    public static String createChemtermSafeFunction() {
        // Wraps chemterm so that any error yields NULL instead of aborting the insert, update or
        // bulk UPDATE. A NULL argument returns NULL without a call, and CREATE OR REPLACE lets
        // every new field re-issue it.
        return "CREATE OR REPLACE FUNCTION chemterm_safe(term text, mol Molecule) RETURNS text \n" +
                "     RETURNS NULL ON NULL INPUT IMMUTABLE PARALLEL SAFE AS \n" +
                "$BODY$ \n" +
                "BEGIN \n" +
                "    RETURN chemterm(term, mol); \n" +
                "EXCEPTION \n" +
                "  WHEN OTHERS \n" +
                "  THEN \n" +
                "     return NULL; \n" +
                "END; \n" +
                "$BODY$ \n" +
                "LANGUAGE plpgsql;";
    }

    /**
     * Generates function for calculate chemical term value.
     * @param colStruct name of struct column
     * @param colTerm name of chemical term column
     * @param fnName name of function
     * @param formula of chemical term
     * @param type SQL type of term
     * @return the sql function for function for calculate chemical term value.
     */
    public static String createSQLFunction(final String colStruct, final String colTerm, final String fnName, final String formula, final String type) {
        // The formula is passed through cleanUpChemTerms before it goes between single quotes in
        // the function body.
        final String escapedFormula = JPCAppenderFactory.cleanUpChemTerms(formula);
        // The function rewrites NEW before the row is stored, computing the term column from the
        // structure column of the same row and casting it to the given type.
        return "CREATE OR REPLACE FUNCTION " + fnName + "() \n"
                + "    RETURNS trigger AS \n$BODY$ \n"
                + "BEGIN \n"
                + "    NEW." + colTerm + " := chemterm_safe('" + escapedFormula + "', NEW." + colStruct + ")::" + type + "; \n"
                + "    RETURN NEW; \n"
                + "END; \n"
                + "$BODY$ \n"
                + "LANGUAGE plpgsql;";
    }
    /**
     * Generates trigger for calculation of chemical term.
     * @param table name of table
     * @param colStruct name of struct column
     * @param colTerm name of chemical term column
     * @param fnName name of function
     * @return the sql function for trigger
     */
    private static String createSQLTrigger(final String table, final String colStruct, final String colTerm, final String fnName) {
        final String triggerName = createCTTriggerName(colTerm);
        // The drop comes first so that a repeated run replaces the trigger. UPDATE OF limits
        // recomputation to updates that touch the structure column.
        return "DROP TRIGGER IF EXISTS "+triggerName+" ON "+table+"; \n"
                         +"CREATE TRIGGER "+triggerName+" BEFORE INSERT OR UPDATE OF "+colStruct+" ON " +table + " \n " +
                         "FOR EACH ROW EXECUTE PROCEDURE "+fnName+"();";
    }
    /**
     * Generates update sql query for calculation of chemical term.
     * @param table name of table
     * @param colStruct name of struct column
     * @param colTerm name of chemical term column
     * @param formula chemical term formula
     * @param type SQL type of term 
     * @return sql update query
     */
    public static String createSQLUpdate(final String table, final String colStruct, final String colTerm, final String formula, final String type) {
        final String escapedFormula = JPCAppenderFactory.cleanUpChemTerms(formula);
        // For example, table "s.t", term column "c", structure "mol", a cleaned formula f and type
        // "FLOAT" give UPDATE s.t SET c = chemterm_safe('f', mol)::FLOAT; with the same cast as
        // the trigger.
        return "UPDATE " + table + " SET " +colTerm+ " = chemterm_safe('" 
                                  +escapedFormula
                                  +"', "
                                  + colStruct
                                  +")::" + type + ";";
    }

    private SGCNewCTFieldNTO opts() {
        // Casts the base-class options to the SGC options type that createOptions returned.
        return (SGCNewCTFieldNTO) (Object) getOptions();
    }

    private JPCEntity getEntity() {
        // Assumes that the entity this NT works on was created as a JPCEntity.
        return (JPCEntity) getEntityImpl();
    }

}
