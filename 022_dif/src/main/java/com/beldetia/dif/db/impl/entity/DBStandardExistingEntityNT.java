/*
 * New type that promotes an existing table to an entity. Its options accept only suitable tables;
 * its operations promote the table, its key and its other columns; createEntity builds the entity
 * afterwards from the resulting description. The structure flag switches the name, the type
 * string, the added capability, and the extra rules for the key and structure columns. Operations
 * are listed in order: entity, id field, then one field per other column, all linked by a
 * generated entity id.
 */
package com.beldetia.dif.db.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityAbstractNT;
import com.beldetia.dif.db.api.entity.newtype.DBExistingEntityNTO;
import com.beldetia.dif.db.support.field.PromoteFieldBuilder;
import com.beldetia.ijc.db.dao.data.generators.AutoValueGenerator;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.capabilities.StandardEntityCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * New type promoting an existing plain table (or a structure table) of the database to an entity;
 * its columns become fields.
 */
public final class DBStandardExistingEntityNT extends DBExistingEntityAbstractNT<DBExistingEntityNTO> {

    /**
     * Chosen at construction by DBStandardEntityProvider, which makes one instance for each value.
     */
    private final boolean structure;

    public DBStandardExistingEntityNT(DBEntitiesContainer container, boolean structure) {
        super(container);
        this.structure = structure;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Appends one capability to the list from the parent: the structure capability or the
        // plain one.
        List<Class> list = super.getCapabilityTypes();
        list.add(structure ? JChemBaseEntityCapability.class : StandardEntityCapability.class);
        return list;
    }

    @Override
    public String getName() {
        return structure ? "Existing structure table" : "Existing table";
    }

    @Override
    public String getType() {
        return structure ? DBJChemBaseEntity.ENTITY_TYPE : DBStandardEntity.ENTITY_TYPE;
    }

    /**
     * Tables of one plain table set with a primary key of one integer column, which the integer id
     * field holds; for a structure table with its {@code cd_id} key and {@code cd_structure} column.
     */
    @Override
    protected DBExistingEntityNTO createOptions() {
        return new DBExistingEntityNTO(getContainer(), structure ? "Structures" : "Entity", getType()) {
            @Override
            public boolean acceptsTable(DBTableInfo table) {
                // The table's set comes from the schema. A table outside a standard table set, or
                // with no set, is rejected.
                TableSetInfo tsi = getSchemaImpl().getTableSetInfo(table.getSchema(), table.getName());
                List<String> pk = table.getPrimaryKeyColumns();
                // For example, key cd_id INTEGER plus a cd_structure column passes in both modes;
                // key ID BIGINT passes only in plain mode. A two-column key or a VARCHAR key fails
                // both modes. The key name is compared ignoring case.
                return tsi instanceof StandardTableSetInfo && pk.size() == 1 && isInteger(table.getColumn(pk.get(0))) && (!structure
                        || pk.get(0).equalsIgnoreCase(DBJChemBaseEntity.ID_COLUMN) && table.getColumn(DBJChemBaseEntity.STRUCTURE_COLUMN) != null);
            }

            @Override
            public String getErrorMessage() {
                DBColInfo pk = getIdFieldColumnInfo();
                // Only a non-integer key gets its own message. With no key column info, or an
                // integer key, the parent's message applies.
                return pk == null || isInteger(pk) ? super.getErrorMessage() : "The table " + getTableName()
                        + " cannot be used for this entity type: its key " + pk.getColumnName() + " is not an integer";
            }
        };
    }

    private static boolean isInteger(DBColInfo col) {
        // Decides by JDBC type code, so NUMERIC or DECIMAL keys are not accepted even when they
        // hold whole numbers.
        return Arrays.asList(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT).contains(col.getJdbcType());
    }

    @Override
    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // Throws IllegalArgumentException for any other kind of description; the table set
        // argument passed on is null.
        Preconditions.checkArgument(dto instanceof EntityInfo);
        return DBStandardEntity.createInstance(getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    /**
     * Promotes the table and its primary key as the id field, whose values the database generates;
     * then each other column of a basic type as a field, {@code cd_structure} as the structure field.
     */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        DBExistingEntityNTO opts = getOptions();
        // The table set is looked up by the chosen table name in the schema's items cache.
        TableSetInfo tsi = getSchemaImpl().getDBItemsCache().getTableSetInfo(opts.getTableName());
        String pk = opts.getIdFieldColumnInfo().getColumnName();
        // Fresh GUIDs let the following field operations refer to the entity and its id field
        // before either exists.
        String entityId = Utils.createGuid();
        String idFieldId = Utils.createGuid();
        // The auto value generator, with empty properties, records that the database generates the
        // ids.
        ops.add(OperationDefinitionFactory.promoteEntity(getSchemaImpl().getId(), entityId, tsi,
                new EntityInfo.ValueGeneratorDTO(new Properties(), AutoValueGenerator.TYPE), pk, idFieldId, getType(),
                opts.getNewDFItemName(), opts.getDescription(), null));
        ops.add(PromoteFieldBuilder.promoteIdFieldBuilder(getSchemaImpl(), entityId, idFieldId, pk).build());
        for (DBColInfo col : tsi.getTableInfos()[0].getColumns()) {
            String name = col.getColumnName();
            // The key column is skipped because it was promoted above. In structure mode, the
            // column named cd_structure (ignoring case) becomes the required Structure field.
            // Every other column is promoted by its own type, cd_structure included in plain mode.
            PromoteFieldBuilder b = name.equals(pk) ? null : structure && name.equalsIgnoreCase(DBJChemBaseEntity.STRUCTURE_COLUMN)
                    ? PromoteFieldBuilder.promoteStructureFieldBuilder(getSchemaImpl(), entityId, "Structure", name, 0)
                            .setRequired(AbstractFieldInfo.Required.TRUE)
                    : PromoteFieldBuilder.promoteColumnBuilder(getSchemaImpl(), entityId, col, 0);
            if (b != null) {
                ops.add(b.build());
            }
        }
        // Returns the entity's GUID, which is also used in every operation added above.
        return entityId;
    }
}
