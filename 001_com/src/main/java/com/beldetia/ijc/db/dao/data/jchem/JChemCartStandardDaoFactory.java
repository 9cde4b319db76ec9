/*
 * Serves entities that carry the standard JChem cartridge capability, but only on Oracle. Such
 * entities get a PKFromSequenceJdbcDao instead of a cartridge-specific DAO.
 */
package com.beldetia.ijc.db.dao.data.jchem;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;
import com.im.df.impl.db.dao.PKFromSequenceJdbcDao;

public class JChemCartStandardDaoFactory extends DFDaoFactory {

    @Override
    public boolean supports(final DatabasePlatform platform, final DFEntity entity) {
        // Both conditions must hold, so on any other database type this factory declines the
        // entity even when the capability is present.
        return DBType.ORACLE == platform.getDBInfo().getDBType()
                && DIFUtilities.findCapability(entity, JChemCartridgeStandardCapability.class) != null;
    }

    @Override
    protected DFDao createDaoImpl(DatabasePlatform platform, DFEntity entity) {
        return new PKFromSequenceJdbcDao(entity, platform);
    }

}
