/*
 * Picks the DAO implementation for Derby entities. `supports` accepts a platform only when it
 * reports the Derby database type and the entity carries a `DBEntityCapability`. For such a pair,
 * `createDaoImpl` returns a new `PKAfterInsertDao`.
 */
package com.beldetia.ijc.db.dao.data.derby;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;
import com.im.df.impl.db.dao.PKAfterInsertDao;

/**
 * Factory for DAOs of Derby entities with the DB entity capability.
 */
public final class DerbyIdentityDaoFactory extends DFDaoFactory {

	@Override
	public boolean supports(DatabasePlatform platform, DFEntity entity) {
		// Both checks must pass, so a Derby entity without the capability is refused just as a
		// non-Derby platform is.
		return DBType.DERBY == platform.getDBInfo().getDBType() && DIFUtilities.findCapability(entity, DBEntityCapability.class) != null;
	}

	@Override
	protected DFDao createDaoImpl(DatabasePlatform platform, DFEntity entity) {
		return new PKAfterInsertDao(entity, platform);
	}


}
