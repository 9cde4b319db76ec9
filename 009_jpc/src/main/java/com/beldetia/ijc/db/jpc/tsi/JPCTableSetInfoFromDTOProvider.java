/*
 * Builds a JPCTableSetInfo from the first table info only when the entity's implementation type is
 * "jpc_entity_type", and returns null otherwise. An empty table list throws from get(0).
 */
package com.beldetia.ijc.db.jpc.tsi;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableSetInfoFromDTOProvider;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

/**
 * TSI creation for DFEntities of type "jpc_entity_type".
 */
public final class JPCTableSetInfoFromDTOProvider implements TableSetInfoFromDTOProvider {

    @Override
    public TableSetInfo createTsi(EntityInfo entityInfo, List<DBTableInfo> tableInfos) {
        return "jpc_entity_type".equals(entityInfo.getImplType()) ? new JPCTableSetInfo(tableInfos.get(0)) : null;
    } 
}
