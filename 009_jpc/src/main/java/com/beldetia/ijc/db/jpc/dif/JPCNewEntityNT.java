/*
 * Creates a new entity backed by a table whose structure column has the Molecule type.
 * createOperations queues ordered operations: create table, an optional sequence, an optional
 * deferred index, the entity, a promoted integer ID field and a required structure field. Later
 * operations refer to earlier ones by operation ID or by GUID, and the entity GUID is returned.
 * createEntity turns the resulting EntityInfo into a JPCEntity. createJPCIndex is the deferred
 * index step, and it is also public for direct use.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNT;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.google.common.base.Preconditions;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.JChemCartridgeCapability;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.capabilities.StandardEntityCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JPostgresChem entity creation.
 */
public final class JPCNewEntityNT extends DBNewEntityAbstractNT<JPCNewEntityNTO> {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger(JPCNewEntityNT.class.getName());
    
    /**
     * Constructor.
     *
     * @param container parent entities container
     */
    public JPCNewEntityNT(final DBEntitiesContainer container) {
        super(container);
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Copies the base capabilities and adds the standard, structure and cartridge ones, so the
        // base list is never modified.
        final List<Class> list = new ArrayList<Class>(super.getCapabilityTypes());
        list.add(StandardEntityCapability.class);
        list.add(StructureEntityCapability.class);
        list.add(JChemCartridgeCapability.class);
        list.add(JChemCartridgeStandardCapability.class);
        return list;
    }


    @Override
    public String getName() {
        return NbBundle.getMessage(JPCNewEntityNT.class, "NAME_newJPCEntity");
    }


    @Override
    public String getType() {
        // This type string reaches the entity definition through getType() in createOperations.
        return "jpc_entity_type";
    }


    @Override
    protected JPCNewEntityNTO createOptions() {
        return new JPCNewEntityNTO(getContainer());
    }


    @Override
    protected DBEntityAbstractImpl createEntity(final AbstractEntityInfo dto, final DFEnvironmentRW env) {
        // Anything other than an EntityInfo fails here with IllegalArgumentException before an
        // entity is built.
        Preconditions.checkArgument(dto instanceof EntityInfo);
        return JPCEntity.createInstance(getSchemaImpl(), (EntityInfo) dto, null, env);
    }


    @Override
    protected String createOperations(final List<OperationDefinition> ops) {
        final JPCNewEntityNTO opts = getOptions();

        final String pkColumnName = opts.getIdColumnName();
        final SchemaQualifiedName table = opts.getTableName();
        final String structColName = opts.getStructureColumnName();
        final String structType = opts.getStructureColumnType();
        // An empty property map is passed to the entity operation.
        final Map<String, String> props = new HashMap<>(); 
        

        // For example, column "mol" with a null type gives "mol MOLECULE('sample') NOT NULL"; a
        // set type replaces 'sample'.
        final String structColDef = structColName + " MOLECULE('"+((structType == null) ? "sample" : structType)+"') NOT NULL";
        // create table
        final String createTableOpDefID = addCreateStdTableOperation(ops, structColDef);
        
        // sequence
        final DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();
        OperationDefinition createSequenceOpDef = null;
        // A sequence is queued only for new sequence-based generators; otherwise the entity
        // operation gets a null sequence ID.
        if (vgOpts.isCreateNew() && vgOpts instanceof SequenceValueGeneratorOptions) {
            final SequenceValueGeneratorOptions svo = (SequenceValueGeneratorOptions) vgOpts;
            final SchemaQualifiedName sequenceName = svo.getSequenceName();

            createSequenceOpDef =
                    OperationDefinitionFactory.addSequence(sequenceName.getSchema(), sequenceName.getTable());
            ops.add(createSequenceOpDef);
        }
        // index
        if (!opts.isCreatedByImport()) {
            // The deferred function ignores the feedback it receives and passes null, so index
            // progress and failures reach only the log.
            final Consumer<DFFeedback> createJPCIndexFunction =
                    (feedback) -> createJPCIndex(getSchemaImpl(),
                            table,
                            structColName,
                            null);
            final OperationDefinition createIndexOpDef =
                    OperationDefinitionFactory.addJPCIndexToStdTable(createTableOpDefID, createJPCIndexFunction);
            ops.add(createIndexOpDef);
        }

        final String schemaId = getSchemaImpl().getId();
        final String entityId = Utils.createGuid();
        // Two GUIDs are made here, one for the entity and one for its ID field; addEntity and
        // promoteField both receive idFldId, which ties the field to the entity.
        final String idFldId = Utils.createGuid();

        // create entity
        final OperationDefinition createEntityOpDef =
                OperationDefinitionFactory.addEntity(schemaId, entityId, createTableOpDefID,
                        (createSequenceOpDef == null)? null : createSequenceOpDef.getID(),
                        pkColumnName, idFldId, getType(), opts.getNewDFItemName(), opts.getDescription(), props);
        ops.add(createEntityOpDef);

        // create ID field
        final OperationDefinition idFieldOpDef
                = OperationDefinitionFactory.promoteField(schemaId, entityId, idFldId,
                Collections.singletonList(pkColumnName),
                Collections.singletonList(Types.INTEGER),
                Collections.singletonList(null),
                null, createTableOpDefID, pkColumnName,
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl",
                0, AbstractFieldInfo.Required.AUTO, Collections.singletonList(false), null);
        ops.add(idFieldOpDef);

        // create structure field
        ops.add(PromoteFieldBuilder.promoteStructureFieldBuilder(getSchemaImpl(), entityId,
                        structColName, structColName, 0).setTableCreationOperationId(createTableOpDefID).
                        setRequired(AbstractFieldInfo.Required.TRUE).build());
        
        
        return entityId;
    }

    /**
     * Creates a sortedchemindex index on the structure column of the given table. A failure of the index creation
     * is logged and reported to the optional {@code feedback}, it is not thrown.
     */
    public static void createJPCIndex(final DBSchemaImpl schemaImpl,
                                            final SchemaQualifiedName table,
                                            final String structureColumnName,
                                            final DFFeedback feedback) {
        // use the table name and column name as postfix for the index name
        final String indexName = table.getTable().toUpperCase(Locale.US)
                + "_"
                + structureColumnName.toUpperCase(Locale.US)
                + "_IDX";
        final String schemaPlusTable = table.toString();
        if (feedback != null) {
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, getMessage("MSG_creatingIndex"), null);
            feedback.addMessage(DFFeedback.Type.INFO, "", null);
            feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_creatingIndexName", indexName), null);
        }
        LOG.log(Level.INFO, getMessage("MSG_creatingIndexName", indexName));
        final long start = System.currentTimeMillis();
        final JdbcTemplate jt = schemaImpl.getDatabasePlatform().getJdbcTemplate();
        final String sql = "CREATE INDEX "
                             + indexName
                             + " ON "
                             + schemaPlusTable + " "
                             + "USING sortedchemindex("+structureColumnName+")";

        // The flag keeps the success messages from being sent after a failure, because the catch
        // block does not return.
        boolean failed = false;
        try {
            jt.execute(sql);
        } catch (final Throwable ex) {
            failed = true;
            final String msgFailed = getMessage("MSG_indexCreationFailed");
            if (feedback != null) {
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msgFailed, null);
                feedback.addMessage(DFFeedback.Type.ERROR, msgFailed, ex);
            }
            LOG.log(Level.WARNING, msgFailed, ex);
        }

        if (!failed) {
            if (feedback != null) {
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, getMessage("MSG_indexCreated"), null);
                // The division truncates whole seconds, so 2500 ms is reported as 2.
                final long time = (System.currentTimeMillis() - start) / 1000;
                feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_indexCreatedIn", time), null);
            }
            LOG.log(Level.INFO, getMessage("MSG_createdIndexForTable",
                indexName, schemaPlusTable));
        }
    }

    /**
     * Looks up localized messages of this class with format parameters.
     */
    private static String getMessage(final String label, final Object... params) {
        return NbBundle.getMessage(JPCNewEntityNT.class, label, params);
    }
}
