/*
 * Promotes an existing database table into a JCC entity with structure and chemical cartridge
 * capabilities. The options object is built by createOptions and filled in before createOperations
 * runs. createOperations then reads the chosen table set, ID column, structure column and molecule
 * type from those options. From them it appends three operation definitions, all tied to one
 * freshly generated entity GUID: promote entity, promote primary-key field, and promote structure
 * field. Entity DTOs that are loaded later are turned into JCCEntity instances by createEntity.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityAbstractNT;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.beldetia.ijc.db.jcc.tsi.JCCTableSetInfo;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.progress.DFEnvironmentRW;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public final class JCCExistingEntityNT extends DBExistingEntityAbstractNT<JCCExistingEntityNTO> {
    public JCCExistingEntityNT(DBEntitiesContainer container) {
        super(container);
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Copies the superclass list into a new ArrayList and appends four capabilities, so the
        // superclass's list is never changed.
        List<Class> list = new ArrayList<Class>(super.getCapabilityTypes());
        list.add(StandardEntityCapability.class);
        list.add(StructureEntityCapability.class);
        list.add(JChemCartridgeCapability.class);
        list.add(JChemCartridgeStandardCapability.class);
        return list;
    }

    public String getName() {
        return NbBundle.getMessage(JCCExistingEntityNT.class, "NAME_existDBTable");
    }

    /**
     * This type key goes both into the options and into the promote-entity operation, so the
     * created entity carries the same string.
     */
    public String getType() {
        return "jcc_entity_type";
    }

    protected String getTableManagerTableType() {
        return "JCCTableSetInfo";
    }

    @Override
    protected JCCExistingEntityNTO createOptions() {
        // The default entity name comes from the resource bundle, and init() runs before the
        // options are returned, so callers receive a ready instance.
        JCCExistingEntityNTO opts = new JCCExistingEntityNTO(getContainer(), NbBundle.getMessage(JCCExistingEntityNT.class, "NAME_defaultJCCEntity"), getType());
        opts.init();
        return opts;
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // Only a full EntityInfo is accepted; any other AbstractEntityInfo subtype fails with
        // IllegalArgumentException before the cast.
        Preconditions.checkArgument(dto instanceof EntityInfo);
        return JCCEntity.createInstance(getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    /**
     * Appends to the caller's list in a fixed order (entity, ID field, structure field) and
     * returns the new entity ID. Both field operations name the entity by that ID. The options
     * must already hold a table, or the ID column and table set read here are missing.
     */
    protected String createOperations(List<OperationDefinition> ops) {
        JCCExistingEntityNTO opts = (JCCExistingEntityNTO) getOptions();

        final String pkColumnName = opts.getIdFieldColumnInfo().getColumnName();

        JCCTableSetInfo tsi = opts.getJCCTableSetInfo();

        DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();

        EntityInfo.ValueGeneratorDTO vgi = new EntityInfo.ValueGeneratorDTO(vgOpts.getProperties(), vgOpts.getType());

        // Both GUIDs are made up front so the entity operation can name its ID field before the
        // field operation with that same ID is built.
        String entityID = Utils.createGuid();

        String idFieldID = Utils.createGuid();

        Map<String, String> props = new HashMap<String, String>();

        // The molecule type chosen in the options travels to the entity as the MOLECULE_TYPE
        // property.
        props.put("MOLECULE_TYPE", opts.getMoleculeType());

        OperationDefinition createEntityOpDef = OperationDefinitionFactory.promoteEntity(
            getSchemaImpl().getId(),
            entityID,
            tsi,
            vgi,
            pkColumnName,
            idFieldID,
            getType(),
            opts.getNewDFItemName(),
            opts.getDescription(),
            props);

        ops.add(createEntityOpDef);

        // create operation definition for pk field promote
        DBColInfo ci = tsi.getTableInfos()[0].getColumn(pkColumnName);

        // The JDBC type is looked up by the primary-key column name in the first table of the set.
        // Each singleton list describes that one column, and the column name doubles as the field
        // name. The field is Required.AUTO, with a single FALSE flag.
        OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(
            getSchemaImpl().getId(),
            entityID,
            idFieldID,
            Collections.singletonList(pkColumnName),
            Collections.singletonList(ci.getJdbcType()),
            Collections.singletonList(null),
            null,
            null,
            pkColumnName,
            opts.getIdFieldType(),
            0,
            AbstractFieldInfo.Required.AUTO,
            Collections.singletonList(Boolean.FALSE),
            null
        );

        ops.add(idFieldOpDef);

        // create operation definition for db structure field promote
        String columnName = opts.getStructureColumnName();

        // The structure column name is used both as the column and as the field name, and the
        // field is made Required.TRUE.
        OperationDefinition structureField = PromoteFieldBuilder
            .promoteStructureFieldBuilder(getSchemaImpl(), entityID, columnName, columnName, 0)
            .setRequired(AbstractFieldInfo.Required.TRUE)
            .build();

        ops.add(structureField);

        return entityID;
    }
}
