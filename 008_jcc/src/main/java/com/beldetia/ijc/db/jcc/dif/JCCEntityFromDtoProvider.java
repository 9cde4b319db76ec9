/*
 * Builds a JCCEntity from its stored XML description. Descriptions that are not EntityInfo, or
 * whose implementation type differs from the JCC entity type, are passed over with null. For a JCC
 * description it first checks the DDL lock for the schema, then requires a primary key column with
 * an ID field. After that it creates the entity and initializes its extra attributes from the same
 * description.
 */
package com.beldetia.ijc.db.jcc.dif;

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

/**
 *
 * A EntityFromDTOProvider implementation for JCC databases.
 */
public final class JCCEntityFromDtoProvider implements EntityFromDTOProvider {

    private static final Logger LOG = Logger.getLogger(JCCEntityFromDtoProvider.class.getName());

    @Override
    public DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml, TableSetInfo tsi, DFEnvironmentRW env) {
        
        if (!(entityXml instanceof EntityInfo)) {
            return null;
        }
        EntityInfo ei = (EntityInfo) entityXml;
        
        // The comparison is exact and case-sensitive against JCCEntity.ENTITY_TYPE.
        if (!ei.getImplType().equals(JCCEntity.ENTITY_TYPE)) {
            return null;
        }
            
        // The lock check comes before any validation or construction, so creation is attempted
        // only under a DDL lock.
        DBLockingUtilities.testDDLLock(schema, env);
        JCCEntity impl;
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Creating JCC Entity from XML: {0}", entityXml);
        }
        AbstractEntityInfo.PrimaryKeyColumnDTO pkc = ei.getPrimaryKeyColumn();
        // Both a missing primary key column and a key without an ID field stop creation with
        // IllegalStateException.
        if (pkc == null) {
            throw new IllegalStateException("Missing primary key column.");
        }
        String idFieldId = pkc.getIdFieldId();
        if (idFieldId == null) {
            throw new IllegalStateException("ID field not defined.");
        }
        impl = JCCEntity.createInstance(schema, ei, tsi, env);
        // The extra attributes are passed as a map here in addition to the molecule-type lookup
        // done in the constructor.
        impl.initXAttributes(InfoUtils.propsToMap(ei.getXAttributes()), env);

        return impl;
    }

}
