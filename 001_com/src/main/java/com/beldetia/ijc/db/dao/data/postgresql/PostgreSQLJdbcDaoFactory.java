/*
 * Registered through the NetBeans lookup as a DFDaoFactory, it claims PostgreSQL entities and
 * builds a PKAfterInsertDao for them.
 */
package com.beldetia.ijc.db.dao.data.postgresql;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;
import com.im.df.impl.db.dao.PKAfterInsertDao;

import org.openide.util.lookup.ServiceProvider;

/**
 * Factory which returns apropriate DFDao object for PostgreSQL jdbc driver.
 * 
 * 
 */
@ServiceProvider(service = DFDaoFactory.class)
public final class PostgreSQLJdbcDaoFactory extends DFDaoFactory {

    @Override
    public boolean supports(DatabasePlatform platform, DFEntity entity) {
        // Unlike the SQL Server, MySQL and Oracle factories, this one also accepts an entity that
        // has SqlEntityCapability without DBEntityCapability. Either capability is enough, but the
        // platform must still report PostgreSQL.
        return DBType.POSTGRESQL == platform.getDBInfo().getDBType()
               && (DIFUtilities.findCapability(entity, DBEntityCapability.class) != null
                   || DIFUtilities.findCapability(entity, SqlEntityCapability.class) != null);
    }

    @Override
    protected DFDao createDaoImpl(DatabasePlatform platform, DFEntity entity) {
        return new PKAfterInsertDao(entity, platform);
    }
}
