/*
 * Registers one class under three services: it offers new entity types, builds entities from
 * stored descriptions, and drops tables. It offers four new entity types (new and existing, plain
 * and structure), but only on the database types listed in TYPES. createEntity leaves the type
 * choice to DBStandardEntity.createInstance, then tests the lock and initialises extended
 * attributes. getTableModification returns a deferred action that runs the platform's drop-table
 * SQL when it is executed.
 */
package com.beldetia.dif.db.impl.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.entity.EntityFromDTOProvider;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.TableModification;
import com.im.ijcs.api.ddl.TableModificationProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;
import org.openide.util.lookup.ServiceProviders;

/**
 * Plain tables and structure tables as entities of a schema on Derby, MySQL, PostgreSQL and SQL
 * Server: their new types (offered before the cartridges' ones), the entities built from their
 * stored descriptions, and the dropping of their tables.
 */
@ServiceProviders({
    // All three registrations use position 100, and lookup lists lower positions first.
    @ServiceProvider(service = EntityNewTypeProvider.class, position = 100),
    @ServiceProvider(service = EntityFromDTOProvider.class, position = 100),
    @ServiceProvider(service = TableModificationProvider.class, position = 100)
})
public final class DBStandardEntityProvider implements EntityNewTypeProvider, EntityFromDTOProvider, TableModificationProvider {

    // Only these database types get new types from getNewTypes; any other type gets an empty list.
    private static final EnumSet<DBType> TYPES = EnumSet.of(DBType.DERBY, DBType.MYSQL, DBType.POSTGRESQL, DBType.SQLSERVER);

    @Override
    public List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer container) {
        // Offers the types in this order: new table, existing table, new structure table, existing
        // structure table.
        return TYPES.contains(container.getSchemaImpl().getDBInfo().getDBType())
                ? Arrays.<DFNewType<DFEntity>>asList(new DBStandardNewEntityNT(container, false),
                        new DBStandardExistingEntityNT(container, false), new DBStandardNewEntityNT(container, true),
                        new DBStandardExistingEntityNT(container, true))
                : Collections.<DFNewType<DFEntity>>emptyList();
    }

    /**
     * Entities of the plain and structure table types, under the schema's DDL lock; null for others.
     */
    @Override
    public DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml, TableSetInfo tsi, DFEnvironmentRW env) {
        // Only EntityInfo descriptions can be built. Any other AbstractEntityInfo yields null
        // without a lock test.
        DBStandardEntity entity = entityXml instanceof EntityInfo
                ? DBStandardEntity.createInstance(schema, (EntityInfo) entityXml, tsi, env) : null;
        if (entity != null) {
            // The lock test runs only once an entity has been built, and before its extended
            // attributes are set from the description.
            DBLockingUtilities.testDDLLock(schema, env);
            entity.initXAttributes(InfoUtils.propsToMap(entityXml.getXAttributes()), env);
        }
        return entity;
    }

    /**
     * Drops the table of a plain table set (a plain or structure table) as the platform writes it;
     * null for other table sets.
     */
    @Override
    public TableModification getTableModification(TableSetInfo tsi, DatabasePlatform platform) {
        // Other table set kinds get null, leaving them to other providers.
        if (!(tsi instanceof StandardTableSetInfo)) {
            return null;
        }
        // Only the first table is dropped. For table T in schema S, schemaPlusTable("S", "T") is
        // passed to sqlDropTable.
        DBTableInfo ti = tsi.getTableInfos()[0];
        // The DROP runs only when the returned modification is executed, not here. The feedback
        // argument is not used.
        return feedback -> platform.getJdbcTemplate().execute(
                platform.sqlDropTable(SchemaQualifiedName.schemaPlusTable(ti.getSchema(), ti.getName())));
    }
}
