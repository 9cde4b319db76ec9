/*
 * Defines the new-entity type for a table of chemical structures indexed by the cartridge. It
 * turns the options held in JCCNewEntityNTO into an ordered list of operation definitions. The
 * list creates a standard table with a CLOB structure column, may add a sequence and an index
 * step, adds the entity, and then promotes the id column and the structure column to fields. The
 * index step carries a callback into createJCCIndex, which builds and runs the CREATE INDEX
 * statement and reports progress through DFFeedback when one is given. createEntity turns an
 * EntityInfo into a JCCEntity.
 */
package com.beldetia.ijc.db.jcc.dif;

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
 * Class representing New JChem Cartridge Entity
 */
public final class JCCNewEntityNT extends DBNewEntityAbstractNT<JCCNewEntityNTO> {
    
    private static final Logger LOG = Logger.getLogger(JCCNewEntityNT.class.getName());

    public JCCNewEntityNT(DBEntitiesContainer container) {
        super(container);
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Starts from the inherited capability list and appends four more, so the parent's
        // capabilities are kept.
        List<Class> list = new ArrayList<Class>(super.getCapabilityTypes());
        list.add(StandardEntityCapability.class);
        list.add(StructureEntityCapability.class);
        list.add(JChemCartridgeCapability.class);
        list.add(JChemCartridgeStandardCapability.class);
        return list;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(JCCNewEntityNT.class, "NAME_newJCCEntity");             //NOI18N
    }

    @Override
    public String getType() {
        return "jcc_entity_type"; // NOI18N
    }

    
    // protected methods
    // ==================

    @Override
    protected JCCNewEntityNTO createOptions() {
        return new JCCNewEntityNTO(getContainer());
    }


    @Override
    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // Only an EntityInfo passes; any other AbstractEntityInfo fails this check with
        // IllegalArgumentException before the cast is reached.
        Preconditions.checkArgument(dto instanceof EntityInfo);
        return JCCEntity.createInstance(getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        JCCNewEntityNTO opts = getOptions();
        
        String pkColumnName = opts.getIdColumnName(); 
        
        SchemaQualifiedName table = opts.getTableName();
        String structColName = opts.getStructureColumnName();
        String moleculeType = opts.getMoleculeType();
        // The molecule type goes to the entity as its MOLECULE_TYPE property; the same value later
        // names the index and its index type.
        Map<String,String> props = new HashMap<String,String>();
        props.put("MOLECULE_TYPE", moleculeType);
        // The structure column is declared CLOB NOT NULL; for example, a column name STRUCTURE
        // gives "STRUCTURE CLOB NOT NULL".
        String structColDef = structColName+" CLOB NOT NULL";
        
        // The index step, the entity and both promoted fields refer to this table-creation id, so
        // this operation is added before all of them.
        String createTableOpDefID = addCreateStdTableOperation(ops, structColDef);
        
        DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();
        
        OperationDefinition createSequenceOpDef = null;
        
        // A sequence operation is added only when the generator options ask for a new one and are
        // sequence options; otherwise createSequenceOpDef stays null and the entity gets a null
        // sequence id.
        if (vgOpts.isCreateNew() && vgOpts instanceof SequenceValueGeneratorOptions) {
            SequenceValueGeneratorOptions svo = (SequenceValueGeneratorOptions) vgOpts;
            SchemaQualifiedName sequenceName = svo.getSequenceName();
            
            createSequenceOpDef = OperationDefinitionFactory.addSequence(
                    sequenceName.getSchema(), sequenceName.getTable());
            ops.add(createSequenceOpDef);
        }
        
        // Entities created by import get no index operation. The lambda defers createJCCIndex
        // until the operation runs and receives that run's feedback; table, column and molecule
        // type are captured here.
        if (!opts.isCreatedByImport()) {
            Consumer<DFFeedback> createJCCIndexFunction = feedback
                    -> createJCCIndex(getSchemaImpl(),
                            table, structColName, moleculeType, feedback
                    );
            OperationDefinition createIndexOpDef = OperationDefinitionFactory
                    .addChoralIndexToStdTable(createTableOpDefID, createJCCIndexFunction);
            ops.add(createIndexOpDef);
        }

        String schemaId = getSchemaImpl().getId();
        
        // Both ids are fresh GUIDs made here, so the entity operation can name its id field before
        // the promote operation that creates that field is added.
        String entityId = Utils.createGuid(); 
        
        String idFldId = Utils.createGuid();
        
        OperationDefinition createEntityOpDef = OperationDefinitionFactory.addEntity(
                schemaId,
                entityId,
                createTableOpDefID,
                createSequenceOpDef == null ? null : createSequenceOpDef.getID(), 
                pkColumnName,
                idFldId,
                getType(),
                opts.getNewDFItemName(), //will be the display name
                opts.getDescription(),
                props
                );
        ops.add(createEntityOpDef);
        
        // Promotes the primary key as a single Types.INTEGER column with the standard integer
        // field implementation and Required.AUTO.
        OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(
                schemaId, 
                entityId,
                idFldId,
                Collections.singletonList(pkColumnName), 
                Collections.singletonList(Types.INTEGER), 
                Collections.singletonList(null), 
                null,
                createTableOpDefID, 
                pkColumnName, 
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", 
                0, 
                AbstractFieldInfo.Required.AUTO, 
                Collections.singletonList(false), 
                null
                );
        ops.add(idFieldOpDef);
        
        // The structure field is Required.TRUE, which matches the NOT NULL column declared above.
        ops.add(PromoteFieldBuilder.promoteStructureFieldBuilder(getSchemaImpl(), entityId, structColName, structColName, 0)
                .setTableCreationOperationId(createTableOpDefID)
                .setRequired(AbstractFieldInfo.Required.TRUE)
                .build()
                );
        
        return entityId;
    }
    
    
    public static void createJCCIndex(DBSchemaImpl schemaImpl, SchemaQualifiedName table, String structureColumnName, String structType, DFFeedback feedback) {
         // The index name is the upper-cased table name, the upper-cased molecule type and "_IDX".
         // For example, table "compounds" and type "mol" give COMPOUNDS_MOL_IDX.
         String indexName = table.getTable().toUpperCase(Locale.US) + "_" + structType.toUpperCase(Locale.US) + "_IDX";

        String schemaPlusTable = table.toString();

        // The feedback may be null; in that case progress goes only to the log.
        if (feedback != null) {
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, getMessage("MSG_creatingIndex"), null); // NOI18N
            feedback.addMessage(DFFeedback.Type.INFO, "", null); // NOI18N
            feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_creatingIndexName", indexName), null); // NOI18N
        }
        LOG.log(Level.INFO, getMessage("MSG_creatingIndexName", indexName)); // NOI18N
        long start = System.currentTimeMillis();

        JdbcTemplate jt = schemaImpl.getDatabasePlatform().getJdbcTemplate();

        // The index type is taken from CHORAL_OWNER as "<molecule type>_idxtype", using the
        // molecule type as given.
        String sql
                = "CREATE INDEX " // NOI18N
                + indexName + " ON " // NOI18N
                + schemaPlusTable + "(" + structureColumnName + ") " // NOI18N
                + "INDEXTYPE IS CHORAL_OWNER." + structType + "_idxtype"; // NOI18N
        boolean failed = false;

        // Any Throwable from the statement is caught, logged at WARNING and sent to the feedback
        // as an error. It is not rethrown, so the surrounding operation goes on without the index.
        try {
            jt.execute(sql);
        } catch (Throwable th) {
            failed = true;
            String msgFailed = getMessage("MSG_indexCreationFailed"); // NOI18N
            if (feedback != null) {
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msgFailed, null);
                feedback.addMessage(DFFeedback.Type.ERROR, msgFailed, th);
            }
            LOG.log(Level.WARNING, msgFailed, th);
        }

        if (!failed) {
            if (feedback != null) {
                feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, getMessage("MSG_indexCreated"), null); // NOI18N

                // The elapsed time is reported in whole seconds by integer division; for example,
                // 2500 ms reports 2.
                long time = (System.currentTimeMillis() - start) / 1000;
                feedback.addMessage(DFFeedback.Type.INFO, getMessage("MSG_indexCreatedIn", time), null); // NOI18N
            }

            LOG.log(Level.INFO, getMessage("MSG_createdIndexForTable", indexName, schemaPlusTable)); // NOI18N
        }
    }

    /**
     * Formats a bundle message for this class, filling in the given parameters.
     */
    private static String getMessage(String label, Object... params) {
        return NbBundle.getMessage(JCCNewEntityNT.class, label, params);
    }
    
}
