/*
 * Turns an entity description into a JCC table set, using only the first table supplied.
 */
package com.beldetia.ijc.db.jcc.tsi;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableSetInfoFromDTOProvider;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

public final class JCCTableSetInfoFromDTOProvider implements TableSetInfoFromDTOProvider {

    @Override
    public TableSetInfo createTsi(EntityInfo ei, List<DBTableInfo> tis) {
        // Any other implementation type yields null. The list is read only when the type matches,
        // so an empty list fails only in that case.
        return "jcc_entity_type".equals(ei.getImplType()) ? new JCCTableSetInfo(tis.get(0)) : null;
    }
}
