/*
 * Offers the two JPC entity kinds, new and existing, for PostgreSQL databases whose cartridge is
 * running.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.newtype.DBEntityAbstractNT;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.google.common.collect.Lists;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.Collections;
import java.util.List;

/**
 * Adds New Entity in JChem Postgre Cartridge aware databases.
 */
public final class JPCEntityNewTypeProvider implements EntityNewTypeProvider {

    @Override
    public List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer container) {
        final DBDatabaseInfo dbInfo = container.getSchemaImpl().getDBInfo();
        // Both conditions must hold; otherwise an empty list is returned and no JPC option
        // appears. The list of the two new types is unmodifiable.
        return dbInfo.getDBType() == DBType.POSTGRESQL
                    && dbInfo.isCartridgeRunning()
                ? (List)Collections.unmodifiableList(Lists.newArrayList(new DBEntityAbstractNT[]{
                    new JPCNewEntityNT(container),
                    new JPCExistingEntityNT(container)
                }))
                : Collections.emptyList();

    }
}
