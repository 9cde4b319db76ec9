/*
 * Picks and builds the DAO for JChem-Base entities: supports looks only at the entity's capability
 * and ignores the platform, and createDaoImpl builds a new JChemBaseDao on each call.
 */
package com.beldetia.ijc.db.dao.data.jchem;

import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;

/**
 * A DAO factory producing a JChemBaseDao for entities with a JChemBaseEntityCapability.
 *
 */
public class JChemBaseDaoFactory extends DFDaoFactory {

    @Override
    public boolean supports(DatabasePlatform platform, DFEntity entity) {
        return DIFUtilities.findCapability(entity, JChemBaseEntityCapability.class) != null;
    }

    @Override
    protected DFDao createDaoImpl(DatabasePlatform platform, DFEntity entity) {
        // Construction fails if the entity lacks a DBEntityCapability.
        return new JChemBaseDao(entity, platform);
    }
}
