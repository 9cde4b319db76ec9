package com.beldetia.ijc.commons.schemamodel.spi;

import com.beldetia.ijc.commons.schemamodel.api.IjsAuthority;
import com.beldetia.ijc.commons.schemamodel.api.IjsAuthorityRef;

import java.util.List;

/**
 * Storage API for loading, saving and deleting schema authorities. Every method reports storage
 * failures with the unchecked IjsStorageAccessException.
 */
public interface IjsAuthoritiesProvider {

    /**
     * Load schema authorities.
     *
     * @return Schema authorities.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    Iterable<? extends IjsAuthority> loadAuthorities() throws IjsStorageAccessException;

    /**
     * Save and update schema authorities.
     *
     * @param created New authorities to be saved.
     * @param updated New versions of old authorities.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void saveAuthorities(List<? extends IjsAuthority> created, List<? extends IjsAuthority> updated)
        throws IjsStorageAccessException;

    /**
     * Delete schema authorities.
     *
     * @param refs Which authorities to delete.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void deleteAuthorities(List<? extends IjsAuthorityRef> refs) throws IjsStorageAccessException;
}
