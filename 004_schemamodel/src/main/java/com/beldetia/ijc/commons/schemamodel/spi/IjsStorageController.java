package com.beldetia.ijc.commons.schemamodel.spi;

/**
 * Storage lifecycle. Call initStorage first, and call createStorage only when it returns false.
 * After destroyStorage, calls related to this controller no longer work.
 */
public interface IjsStorageController {

    /**
     * Initialize storage. It can be used to create connection to database, create table in database, etc.
     *
     * @return <code>true</code> if the operation was successful (e.g. the storage is ready for use);
     * <code>false</code> otherwise (the storage has to be created by calling
     * {@link IjsStorageController#createStorage()}).
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    boolean initStorage() throws IjsStorageAccessException;

    /**
     * Creates a new storage.
     *
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void createStorage() throws IjsStorageAccessException;

    /**
     * Destroys the storage and data associated with the storage in a way that method calls related to this
     * storage controller won't work later.
     *
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void destroyStorage() throws IjsStorageAccessException;

}
