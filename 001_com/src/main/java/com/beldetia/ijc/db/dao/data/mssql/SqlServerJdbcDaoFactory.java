/*
 * Registered through the NetBeans lookup as a DFDaoFactory, it claims entities backed by a
 * database table (those with DBEntityCapability) when the platform reports SQL Server, and builds
 * a PKAfterInsertDao for them.
 */
package com.beldetia.ijc.db.dao.data.mssql;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;
import com.im.df.impl.db.dao.PKAfterInsertDao;

import org.openide.util.lookup.ServiceProvider;

/**
 * Factory which returns apropriate DFDao object for MS Sql Server jdbc driver.
 * 
 * 
 */
@ServiceProvider(service = DFDaoFactory.class)
public final class SqlServerJdbcDaoFactory extends DFDaoFactory {

    @Override
    public boolean supports(DatabasePlatform platform, DFEntity entity) {
        // Both tests must hold, so on SQL Server an entity without DBEntityCapability is left for
        // another registered factory.
        return DBType.SQLSERVER == platform.getDBInfo().getDBType()
               && DIFUtilities.findCapability(entity, DBEntityCapability.class) != null;
    }

    @Override
    protected DFDao createDaoImpl(DatabasePlatform platform, DFEntity entity) {
        return new PKAfterInsertDao(entity, platform);
    }
}
