/*
 * Recreates JPC entities from stored entity DTOs. It acts only on an EntityInfo whose
 * implementation type equals JPCEntity.ENTITY_TYPE and returns null otherwise so other providers
 * can try.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.entity.EntityFromDTOProvider;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class JPCEntityFromDtoProvider implements EntityFromDTOProvider {

    private static final Logger LOG = Logger.getLogger(JPCEntityFromDtoProvider.class.getName());

    @Override
    public DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml, TableSetInfo tsi, DFEnvironmentRW env) {

        if (!(entityXml instanceof EntityInfo)) {
            return null;
        }

        if (!entityXml.getImplType().equals(JPCEntity.ENTITY_TYPE)) {
            return null;
        }

        // The DDL lock test comes before any validation or construction, so an unlocked schema is
        // rejected before the DTO is inspected.
        DBLockingUtilities.testDDLLock(schema, env);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Creating JPC Entity from XML: {0}", entityXml);
        }

        // A DTO without a primary key column, or with one that names no ID field, is rejected with
        // IllegalStateException.
        final AbstractEntityInfo.PrimaryKeyColumnDTO pkc = entityXml.getPrimaryKeyColumn();
        if (pkc == null) {
            throw new IllegalStateException("Missing primary key column.");
        }
        final String idFieldId = pkc.getIdFieldId();
        if (idFieldId == null) {
            throw new IllegalStateException("ID field not defined.");
        }

        final JPCEntity impl = JPCEntity.createInstance(schema, (EntityInfo) entityXml, tsi, env);
        // Extra attributes are copied from the DTO into the new entity before it is returned.
        impl.initXAttributes(InfoUtils.propsToMap(entityXml.getXAttributes()), env);
        return impl;
    }
}
