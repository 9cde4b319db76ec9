/*
 * Declares the factory contract that hands out the schema data-access objects. Each of its nine
 * methods takes a DatabasePlatform and returns one DAO interface, so callers choose one
 * implementation of this interface and obtain every DAO through it.
 */
package com.beldetia.ijc.db.dao.schema.spi;

import com.beldetia.ijc.db.dao.schema.api.ApiKeysDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectStructureIdMappingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.im.commons.db.DatabasePlatform;

/**
 * Implementations decide how each DAO is built from the platform; the interface sets no caching or
 * sharing rule between calls.
 */
public interface IjcSchemaDaoProvider {

    public IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform);

    public IjcCustomItemsDao createIjcCustomItemsDao(DatabasePlatform platform);

    public IjcItemInventoryDao createIjcItemInventoryDao(DatabasePlatform platform);

    public IjcLoggingDao createIjcLoggingDao(DatabasePlatform platform);

    public IjcUserDetailsDao createIjcUserDetailsDao(DatabasePlatform platform);

    public IjcUserLoginDao createIjcUserLoginDao(DatabasePlatform platform);

    public ConnectCustomItemsDao createConnectCustomItemsDao(DatabasePlatform platform);

    public ConnectStructureIdMappingDao createConnectStructureIdMappingDao(DatabasePlatform platform);

    /**
     * IjcApiKeysDao
     *
     * @return ApiKeysDao
     */
    public ApiKeysDao createIjcApiKeysDao(DatabasePlatform platform);
}
