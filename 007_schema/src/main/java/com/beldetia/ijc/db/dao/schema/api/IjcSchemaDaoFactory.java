/*
 * Hands out each kind of schema DAO for a given DatabasePlatform through one process-wide
 * instance. Every public create method delegates to an inner proxy provider. The proxy finds all
 * IjcSchemaDaoProvider implementations registered for the platform's database and returns the DAO
 * from the first one that supplies a non-null result. No DAO is cached: each call repeats the
 * lookup and asks the providers again, so two calls may return different objects. When no provider
 * supplies the requested DAO, an IllegalStateException is thrown.
 */
package com.beldetia.ijc.db.dao.schema.api;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.DbLookup;
import com.beldetia.ijc.db.dao.schema.spi.IjcSchemaDaoProvider;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;

import java.util.Collection;

/**
 * Factory for creating Dao implementations to access IJC Schema data.
 */
public final class IjcSchemaDaoFactory {

    /**
     * Creates the single instance on the first call. The method is synchronized so that concurrent
     * first calls cannot create two instances.
     */
    public static synchronized IjcSchemaDaoFactory getInstance() {
        if (instance == null) {
            instance = new IjcSchemaDaoFactory();
        }

        return instance;
    }

    /**
     * The platform's data source must be a BaseDataSource, because the proxy casts it to read the
     * connection URL; otherwise a ClassCastException is thrown before any provider is asked.
     */
    public IjcMetadataDao createIjcMetadataDao(final DatabasePlatform platform) {
        return proxyProvider.createIjcMetadataDao(platform);
    }

    public IjcCustomItemsDao createIjcCustomItemsDao(final DatabasePlatform platform) {
        return proxyProvider.createIjcCustomItemsDao(platform);
    }

    public ConnectCustomItemsDao createConnectCustomItemsDao(final DatabasePlatform platform) {
        return proxyProvider.createConnectCustomItemsDao(platform);
    }

    public ConnectStructureIdMappingDao createConnectStructureIdMappingDao(final DatabasePlatform platform) {
        return proxyProvider.createConnectStructureIdMappingDao(platform);
    }

    public ApiKeysDao createIjcApiKeysDao(final DatabasePlatform platform) {
        return proxyProvider.createIjcApiKeysDao(platform);
    }

    public IjcItemInventoryDao createIjcItemInventoryDao(final DatabasePlatform platform) {
        return proxyProvider.createIjcItemInventoryDao(platform);
    }

    public IjcLoggingDao createIjcLoggingDao(final DatabasePlatform platform) {
        return proxyProvider.createIjcLoggingDao(platform);
    }

    public IjcUserDetailsDao createIjcUserDetailsDao(final DatabasePlatform platform) {
        return proxyProvider.createIjcUserDetailsDao(platform);
    }

    public IjcUserLoginDao createIjcUserLoginDao(final DatabasePlatform platform) {
        return proxyProvider.createIjcUserLoginDao(platform);
    }

    /**
     * Set only by getInstance, which holds the class lock for both the null check and the
     * assignment.
     */
    private static IjcSchemaDaoFactory instance = null;

    /**
     * Implements the provider interface itself so that each public create method can forward to
     * the same-named method here. Every override runs the same loop: it asks the providers in
     * lookup order and keeps the first non-null DAO.
     */
    private final IjcSchemaDaoProvider proxyProvider = new IjcSchemaDaoProvider() {

        @Override
        public IjcMetadataDao createIjcMetadataDao(final DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final IjcMetadataDao dao = ijcSchemaDaoProvider.createIjcMetadataDao(platform);
                // A null result means this provider does not supply this DAO type, so the loop
                // moves on to the next one. For example, if provider A returns null and provider B
                // returns a DAO, B's DAO is returned.
                if (dao != null) {
                    return dao;
                }
            }
            // Reached when the lookup found no providers or every provider returned null.
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied IjcMetadataDao.");
        }

        @Override
        public IjcCustomItemsDao createIjcCustomItemsDao(final DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final IjcCustomItemsDao dao = ijcSchemaDaoProvider.createIjcCustomItemsDao(platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied IjcCustomItemsDao.");
        }

        @Override
        public IjcItemInventoryDao createIjcItemInventoryDao(final DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final IjcItemInventoryDao dao = ijcSchemaDaoProvider.createIjcItemInventoryDao(platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied IjcItemInventoryDao.");
        }

        @Override
        public IjcLoggingDao createIjcLoggingDao(final DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final IjcLoggingDao dao = ijcSchemaDaoProvider.createIjcLoggingDao(platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied IjcLoggingDao.");
        }

        @Override
        public IjcUserDetailsDao createIjcUserDetailsDao(final DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final IjcUserDetailsDao dao = ijcSchemaDaoProvider.createIjcUserDetailsDao(platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied IjcUserDetailsDao.");
        }

        @Override
        public IjcUserLoginDao createIjcUserLoginDao(DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final IjcUserLoginDao dao = ijcSchemaDaoProvider.createIjcUserLoginDao(platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied IjcUserLoginDao.");
        }

        @Override
        public ConnectCustomItemsDao createConnectCustomItemsDao(final DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final ConnectCustomItemsDao dao = ijcSchemaDaoProvider.createConnectCustomItemsDao(platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied ConnectCustomItemsDao.");
        }

        @Override
        public ConnectStructureIdMappingDao createConnectStructureIdMappingDao(final DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final ConnectStructureIdMappingDao dao = ijcSchemaDaoProvider.createConnectStructureIdMappingDao(
                        platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied ConnectStructureIdMappingDao.");
        }

        @Override
        public ApiKeysDao createIjcApiKeysDao(DatabasePlatform platform) {
            for (final IjcSchemaDaoProvider ijcSchemaDaoProvider : getProviders(platform)) {
                final ApiKeysDao dao = ijcSchemaDaoProvider.createIjcApiKeysDao(platform);
                if (dao != null) {
                    return dao;
                }
            }
            throw new IllegalStateException("No IjcSchemaDaoProvider supplied ApiKeysDao.");
        }

        // Builds a DbHandle from the JDBC connection URL and asks the DbLookup for that handle for
        // every registered IjcSchemaDaoProvider. The order of the returned collection decides
        // which provider wins.
        private Collection<? extends IjcSchemaDaoProvider> getProviders(final DatabasePlatform platform) {
            final DbHandle dbh = DbHandle.forUri(((BaseDataSource)platform.getDataSource()).getConnectionUrl());
            return DbLookup.getLookup(dbh).lookupAll(IjcSchemaDaoProvider.class);
        }
    };

    /**
     * Private, so instances come only from getInstance.
     */
    private IjcSchemaDaoFactory() {
    }
}
