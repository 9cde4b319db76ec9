/*
 * Registered through the NetBeans lookup as a DFDaoFactory, it claims table-backed entities on
 * Oracle and picks the DAO class from the entity's value generator.
 */
package com.beldetia.ijc.db.dao.data.oracle;

import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DFDaoFactory;
import com.im.df.impl.db.dao.PKAfterInsertDao;
import com.im.df.impl.db.dao.PKFromSequenceJdbcDao;

import org.openide.util.lookup.ServiceProvider;

/**
 * Factory which returns apropriate DFDaoImpl object for Oracle jdbc driver.
 * 
 * 
 */
@ServiceProvider(service = DFDaoFactory.class)
public final class OracleJdbcDaoFactory extends DFDaoFactory {

    @Override
    public boolean supports(DatabasePlatform platform, DFEntity entity) {
        return DBType.ORACLE == platform.getDBInfo().getDBType()
               && DIFUtilities.findCapability(entity, DBEntityCapability.class) != null;
    }

    @Override
    protected DFDao createDaoImpl(DatabasePlatform platform, DFEntity entity) {

        // Only an entity that implements DFValueGenerator.Provider can supply a generator; any
        // other entity gives null here.
        DFValueGenerator gen = entity instanceof DFValueGenerator.Provider
                               ? ((DFValueGenerator.Provider) entity).getValueGenerator() : null;

        // A missing generator or one that is not automatic leads to PKFromSequenceJdbcDao. Only an
        // automatic generator leads to PKAfterInsertDao, which is the same DAO the SQL Server and
        // MySQL factories always return.
        if (gen == null || !gen.isAutomatic()) {
            return new PKFromSequenceJdbcDao(entity, platform);
        } else {
            return new PKAfterInsertDao(entity, platform);
        }
    }
}
