/*
 * Defines the kind of item that turns an existing database table into a JPC entity. It adds the
 * standard, structure and JChem cartridge capabilities to those of its base class. It also builds
 * a localized options object that holds the chosen table. When the entity is created,
 * createOperations reads those options and queues three operations: promote the entity, promote
 * its ID field and promote its structure field. All three share one generated entity ID.
 * createEntity then builds the JPCEntity from the resulting EntityInfo.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityAbstractNT;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo;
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
import java.util.List;

import org.openide.util.NbBundle;

/**
 * New type for creating a JPCEntity from an existing table.
 */
public final class JPCExistingEntityNT extends DBExistingEntityAbstractNT<JPCExistingEntityNTO> {

    public JPCExistingEntityNT(DBEntitiesContainer container) {
        super(container);
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Copies the base list into a new ArrayList before adding, so the base class's list is
        // never changed here.
        final List<Class> list = new ArrayList<Class>(super.getCapabilityTypes());
        list.add(StandardEntityCapability.class);
        list.add(StructureEntityCapability.class);
        list.add(JChemCartridgeCapability.class);
        list.add(JChemCartridgeStandardCapability.class);
        return list;
    }

    public String getName() {
        return NbBundle.getMessage(JPCExistingEntityNT.class, "NAME_existDBTable");
    }

    public String getType() {
        return "jpc_entity_type";
    }

    /**
     * The base class uses this table set type key, which stays fixed, for this kind of entity.
     */
    protected String getTableManagerTableType() {
        return "JPCTableSetInfo";
    }

    @Override
    protected JPCExistingEntityNTO createOptions() {
        final JPCExistingEntityNTO opts = new JPCExistingEntityNTO(getContainer(),
                NbBundle.getMessage(JPCExistingEntityNT.class, "NAME_defaultJPCEntity"),
                getType());
        // The options object is initialized before it is returned.
        opts.init();
        return opts;
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto2, DFEnvironmentRW env) {
        // Any other kind of AbstractEntityInfo fails with IllegalArgumentException before the
        // cast.
        Preconditions.checkArgument(dto2 instanceof EntityInfo);
        final EntityInfo dto = (EntityInfo) dto2;
        final DBEntityAbstractImpl entityImpl = JPCEntity.createInstance(getSchemaImpl(), dto, null, env);
        return entityImpl;
    }

    protected String createOperations(List<OperationDefinition> ops) {
        final JPCExistingEntityNTO opts = getOptions();
        // Reads the primary key column name once and reuses it three times: in the entity
        // operation, for the column lookup and as the ID field's column and name.
        final String pkColumnName = opts.getIdFieldColumnInfo().getColumnName();
        final JPCTableSetInfo tsi = opts.getJPCTableSetInfo();
        final DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();
        final EntityInfo.ValueGeneratorDTO vgi = new EntityInfo.ValueGeneratorDTO(vgOpts.getProperties(), vgOpts.getType());

        // New GUIDs are made on every call, so each call yields operations for a separate entity
        // and ID field.
        final String entityID = Utils.createGuid();
        final String idFieldID = Utils.createGuid();

        final OperationDefinition createEntityOpDef = OperationDefinitionFactory.promoteEntity(
                getSchemaImpl().getId(), entityID, tsi, vgi, pkColumnName,
                idFieldID, getType(), opts.getNewDFItemName(), opts.getDescription(), null);

        // The entity operation goes first because both field operations that follow refer to the
        // same entityID.
        ops.add(createEntityOpDef);
        // The JDBC type of the ID column is taken from the first table of the table set.
        final DBColInfo ci = tsi.getTableInfos()[0].getColumn(pkColumnName);
        final OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(
                getSchemaImpl().getId(), entityID, idFieldID, Collections.singletonList(pkColumnName),
                Collections.singletonList(ci.getJdbcType()), Collections.<String>singletonList(null),
                null, null, pkColumnName, opts.getIdFieldType(), 0, AbstractFieldInfo.Required.AUTO,
                Collections.singletonList(Boolean.FALSE), null);
        ops.add(idFieldOpDef);
        
        final String columnName = opts.getStructureColumnName();
        // The structure field uses the column chosen in the options as both its name and column,
        // and it is required. A null name from the options is passed through unchanged.
        final OperationDefinition structureField = PromoteFieldBuilder.promoteStructureFieldBuilder(
                getSchemaImpl(), entityID, columnName, columnName, 0).setRequired(AbstractFieldInfo.Required.TRUE).build();
        ops.add(structureField);
        
		// The entity GUID is returned so the caller can find the entity the queued operations will
		// create.
		return entityID;
    }
    
}
