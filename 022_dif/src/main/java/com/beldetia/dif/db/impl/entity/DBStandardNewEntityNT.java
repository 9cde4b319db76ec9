/*
 * New type that creates a table and the entity over it. The structure flag chooses the name, the
 * type string, the capability, the default item name and the id column, and adds a NOT NULL
 * structure column. Operations are listed in order: create table, add entity, id field, and for
 * structures the structure field. The entity and its fields point at the table-creation operation
 * by its id. The Options class re-derives the table name on every rename and always requests
 * database-generated ids.
 */
package com.beldetia.dif.db.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNT;
import com.beldetia.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.beldetia.ijc.db.dao.data.generators.AutoValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.capabilities.StandardEntityCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

/**
 * New type making an entity with a new table: a plain table whose id the database generates on
 * insert (identity, auto-increment or serial, as the database's DAO expects), or a structure
 * table with its {@code cd_id} and {@code cd_structure} columns.
 */
public final class DBStandardNewEntityNT extends DBNewEntityAbstractNT<DBStandardNewEntityNT.Options> {

    private final boolean structure;

    public DBStandardNewEntityNT(DBEntitiesContainer container, boolean structure) {
        super(container);
        this.structure = structure;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Appends one capability to the parent's list: the structure capability or the plain one.
        List<Class> list = super.getCapabilityTypes();
        list.add(structure ? JChemBaseEntityCapability.class : StandardEntityCapability.class);
        return list;
    }

    @Override
    public String getName() {
        return structure ? "New structure table" : "New table";
    }

    @Override
    public String getType() {
        return structure ? DBJChemBaseEntity.ENTITY_TYPE : DBStandardEntity.ENTITY_TYPE;
    }

    @Override
    protected Options createOptions() {
        return new Options(getContainer(), structure);
    }

    @Override
    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        Preconditions.checkArgument(dto instanceof EntityInfo);
        return DBStandardEntity.createInstance(getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    /**
     * Makes the table, the entity and its id field, and for a structure table its structure field.
     */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        Options opts = getOptions();
        // The structure column's definition is the platform's CLOB type followed by NOT NULL. The
        // cast throws ClassCastException when the platform is not a DatabasePlatformX.
        String tableOp = structure
                ? addCreateStdTableOperation(ops, DBJChemBaseEntity.STRUCTURE_COLUMN + " "
                        + ((DatabasePlatformX) getSchemaImpl().getDatabasePlatform()).typeClob() + " NOT NULL")
                : addCreateStdTableOperation(ops);
        String schemaId = getSchemaImpl().getId();
        // GUIDs made here link the entity operation and the field operations in this batch.
        String entityId = Utils.createGuid();
        String idFieldId = Utils.createGuid();
        // The table operation's id ties the entity to the table created in the same batch. The id
        // column name comes from the options: cd_id or ID.
        ops.add(OperationDefinitionFactory.addEntity(schemaId, entityId, tableOp, null, opts.getIdColumnName(), idFieldId,
                getType(), opts.getNewDFItemName(), opts.getDescription(), null));
        // setTableCreationOperationId makes the field refer to a column created by the table
        // operation rather than an existing column.
        ops.add(PromoteFieldBuilder.promoteIdFieldBuilder(getSchemaImpl(), entityId, idFieldId, opts.getIdColumnName())
                .setTableCreationOperationId(tableOp).build());
        // Plain tables get only the id field here; other fields come later through field new
        // types.
        if (structure) {
            ops.add(PromoteFieldBuilder.promoteStructureFieldBuilder(getSchemaImpl(), entityId, "Structure",
                    DBJChemBaseEntity.STRUCTURE_COLUMN, 0).setTableCreationOperationId(tableOp)
                    .setRequired(AbstractFieldInfo.Required.TRUE).build());
        }
        return entityId;
    }

    /**
     * The table is named after the entity; its id column is {@code ID}, or {@code cd_id} for a
     * structure table.
     */
    public static final class Options extends DBNewEntityAbstractNTO {

        private final boolean structure;

        Options(DBEntitiesContainer container, boolean structure) {
            // The database's maximum table name length goes to the parent, together with the
            // default name, Structures or Entity.
            super(container, structure ? "Structures" : "Entity", container.getSchemaImpl().getDBInfo().getMaxTableNameLength());
            this.structure = structure;
        }

        @Override
        public String getIdColumnName() {
            return structure ? DBJChemBaseEntity.ID_COLUMN : "ID";
        }

        @Override
        public void setNewDFItemName(String name) {
            super.setNewDFItemName(name);
            // Each name change re-derives the table name, so a table name set earlier is replaced
            // when the item name changes afterwards.
            setTableName(tableNameFor(name));
        }

        /** The database generates the ids: the DAOs of plain and structure tables read them back after the insert. */
        @Override
        public synchronized DFValueGenerator.Options getValueGeneratorOptions() {
            // Returns a new options object on each call, made with a null argument.
            return new AutoValueGenerator.Factory().createOptions(null);
        }
    }
}
