/*
 * Supplies the standard DAO implementations: each factory method constructs a fresh Impl object
 * around the given DatabasePlatform and returns it under its interface type. Nothing is cached or
 * shared between calls, so two calls with the same platform yield two distinct DAO objects, and
 * the provider itself holds no state. The proxy classes in this package accept such DAOs as
 * delegates when extra behaviour has to be wrapped around them.
 */
package com.beldetia.ijc.db.dao.schema.spi.support;

import com.beldetia.ijc.db.dao.schema.api.ApiKeysDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectStructureIdMappingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.beldetia.ijc.db.dao.schema.impl.ApiKeysDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.ConnectCustomItemsDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.ConnectStructureIdMappingDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.IjcCustomItemsDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.IjcItemInventoryDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.IjcLoggingDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.IjcMetadataDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.IjcUserDetailsDaoImpl;
import com.beldetia.ijc.db.dao.schema.impl.IjcUserLoginDaoImpl;
import com.beldetia.ijc.db.dao.schema.spi.IjcSchemaDaoProvider;
import com.im.commons.db.DatabasePlatform;

/**
 * Declared final, so alternative wiring must implement IjcSchemaDaoProvider directly rather than
 * subclass this class.
 */
public final class DefaultIjcSchemaDaoProvider implements IjcSchemaDaoProvider {

    @Override
    public IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform) {
        // A new instance is built on every call with the platform passed through as given, and
        // every method below follows the same pattern.
        return new IjcMetadataDaoImpl(platform);
    }

    @Override
    public IjcCustomItemsDao createIjcCustomItemsDao(DatabasePlatform platform) {
        return new IjcCustomItemsDaoImpl(platform);
    }

    @Override
    public IjcItemInventoryDao createIjcItemInventoryDao(DatabasePlatform platform) {
        return new IjcItemInventoryDaoImpl(platform);
    }

    @Override
    public IjcLoggingDao createIjcLoggingDao(DatabasePlatform platform) {
        return new IjcLoggingDaoImpl(platform);
    }

    @Override
    public IjcUserDetailsDao createIjcUserDetailsDao(DatabasePlatform platform) {
        return new IjcUserDetailsDaoImpl(platform);
    }

    @Override
    public IjcUserLoginDao createIjcUserLoginDao(DatabasePlatform platform) {
        return new IjcUserLoginDaoImpl(platform);
    }

    @Override
    public ConnectCustomItemsDao createConnectCustomItemsDao(DatabasePlatform platform) {
        // The Connect DAOs follow the same one-object-per-call rule as the Ijc ones.
        return new ConnectCustomItemsDaoImpl(platform);
    }

    @Override
    public ConnectStructureIdMappingDao createConnectStructureIdMappingDao(DatabasePlatform platform) {
        return new ConnectStructureIdMappingDaoImpl(platform);
    }

    /**
     * IjcApiKeysDao
     *
     * @return ApiKeysDao
     */
    @Override
    public ApiKeysDao createIjcApiKeysDao(DatabasePlatform platform) {
        return new ApiKeysDaoImpl(platform);
    }
}
