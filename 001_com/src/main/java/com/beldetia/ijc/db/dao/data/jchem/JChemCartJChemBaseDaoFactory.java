/*
 * Serves entities that carry the JChem cartridge JChemBase capability, whatever the database
 * platform, and creates a new JChemCartJChemBaseDao bound to the given entity and platform for
 * each one.
 */
package com.beldetia.ijc.db.dao.data.jchem;

import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;

public class JChemCartJChemBaseDaoFactory extends DFDaoFactory {

    @Override
    public boolean supports(final DatabasePlatform platform, final DFEntity entity) {
        // Unlike the standard cartridge factory, this factory does not check the database type.
        return DIFUtilities.findCapability(entity, JChemCartridgeJChemBaseCapability.class) != null;
    }

    @Override
    protected DFDao createDaoImpl(DatabasePlatform platform, DFEntity entity) {
        return new JChemCartJChemBaseDao(entity, platform);
    }

}
