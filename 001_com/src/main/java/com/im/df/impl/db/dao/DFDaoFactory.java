/*
 * Base class for database-specific DAO factories found through the NetBeans default Lookup.
 * createDao asks each registered factory, in lookup order, whether it supports the platform and
 * entity, and builds the DAO with the first one that does.
 */
package com.im.df.impl.db.dao;

import com.im.commons.db.DatabasePlatform;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFDao;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Factory to get specific DFDao from underlying database.
 */
public abstract class DFDaoFactory {

    private static final Logger LOG = Logger.getLogger(DFDaoFactory.class.getName());

    /**
     * @param platform
     * @param entity
     * @return Apropriate DFDaoImplementation.
     */
    public static DFDao createDao( DatabasePlatform platform, DFEntity entity ) {
        Lookup.Result<DFDaoFactory> result = Lookup.getDefault().lookupResult(DFDaoFactory.class);
        Collection<? extends DFDaoFactory> instances = result.allInstances();

        // Only the first matching factory is used, so if two factories accept the same platform
        // and entity, lookup order decides which one builds the DAO.
        for (DFDaoFactory factory : instances) {
            if (factory.supports(platform, entity)) {
                LOG.log(Level.FINE, "Creating DAO using factory " + factory.getClass().getName());
                return factory.createDaoImpl(platform, entity);
            } // end of if () 
        } // end of for ()
        // When no factory matches, a localized message naming the entity, its type and the
        // database type is logged at INFO and then thrown as an IllegalArgumentException.
        String dbType = platform.getDBInfo().getDBType().getDisplayName();
        String msg = NbBundle.getMessage(DFDaoSupport.class, "EXC_NoDao", entity.getName(), entity.getType(), dbType);
        LOG.log(Level.INFO, msg);
        throw new IllegalArgumentException(msg);
    }

    public abstract boolean supports( DatabasePlatform platform, DFEntity entity );

    protected abstract DFDao createDaoImpl( DatabasePlatform platform, DFEntity entity );
}
// end of class DFDaoFactory
