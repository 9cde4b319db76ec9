/*
 * Offers the two JCC entity creation types, new and existing, only for Oracle databases where the
 * cartridge is running and no cartridge owner is reported. Otherwise it offers none.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.google.common.collect.Lists;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

/**
 * Provides new types for Oracle JCC entities.
 *
 */
public final class JCCEntityNewTypeProvider implements EntityNewTypeProvider {

    @Override
    public List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer container) {
        DBDatabaseInfo dbInfo = container.getSchemaImpl().getDBInfo();
        boolean jccRunning = dbInfo.getDBType() == DBType.ORACLE && dbInfo.isCartridgeRunning() && dbInfo.getCartridgeOwner() == null;
        // Both lists returned are unmodifiable; the two types are listed as new first, then
        // existing.
        return jccRunning ? Collections.<DFNewType<DFEntity>>unmodifiableList(Lists.newArrayList(new JCCNewEntityNT(container), new JCCExistingEntityNT(container))) : Collections.<DFNewType<DFEntity>>emptyList();
    }

}
