/*
 * Entity over a single plain table, plus the factory that turns a stored entity description into
 * this class or its structure-table subclass by the implementation type string. Its table manager
 * type is the standard table set type. The only change it supports is a rename, which its updater
 * turns into an entity-update operation applied through the schema.
 */
package com.beldetia.dif.db.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.Collections;

/**
 * Entity over one plain table of the database; its rows are read and written by the DAO of the
 * schema's database.
 */
public class DBStandardEntity extends DBEntityAbstractImpl {

    /**
     * Stored as the implementation type; createInstance requires an exact match with it.
     */
    public static final String ENTITY_TYPE = "standard_entity_type";

    /**
     * The entity of the stored description, a structure table's for {@link DBJChemBaseEntity#ENTITY_TYPE};
     * null for other types.
     */
    public static DBStandardEntity createInstance(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        // The comparison is exact and case-sensitive. A description with any other type, including
        // a null one, falls through to the check below.
        if (ENTITY_TYPE.equals(dto.getImplType())) {
            return new DBStandardEntity(schema, dto, tableDesc, env);
        }
        return DBJChemBaseEntity.ENTITY_TYPE.equals(dto.getImplType()) ? new DBJChemBaseEntity(schema, dto, tableDesc, env) : null;
    }

    protected DBStandardEntity(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        super(schema, dto, tableDesc, env);
    }

    /**
     * Ties the entity to standard table sets, the only kind whose table
     * DBStandardEntityProvider.getTableModification drops.
     */
    @Override
    protected String getTableManagerTableType() {
        return StandardTableSetInfo.TYPE;
    }

    @Override
    public String getType() {
        return ENTITY_TYPE;
    }

    /**
     * Only the name can be changed; it is stored by an update of the schema.
     */
    @Override
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new DBItemAbstractImpl.AbstractUpdater(this) {
            @Override
            public void execute(DFEnvironmentRW env) {
                // The DDL lock is tested first, so a missing lock fails even a valid rename.
                DBLockingUtilities.testDDLLock(DBStandardEntity.this, env);
                // The updated properties must be exactly the set {"name"}. An empty set, or name
                // together with any other property, throws.
                if (!Collections.singleton("name").equals(updatedProps)) {
                    throw new UnsupportedOperationException("Only the name of the entity can be changed");
                }
                // The operation carries both the current description and a copy renamed to
                // newName, and the schema applies it within env.
                EntityInfo old = getXmlBean();
                getSchemaImpl().applyOperations(Collections.singletonList(OperationDefinitionFactory.updateEntity(
                        getSchemaImpl().getId(), old, (EntityInfo) old.updateName(newName))), env);
            }
        };
    }
}
