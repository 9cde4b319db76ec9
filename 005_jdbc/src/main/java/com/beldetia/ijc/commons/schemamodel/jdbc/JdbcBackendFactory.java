/*
 * Returns a JdbcBackend built from the context's storage URI and credentials when the URI starts
 * with "jdbc:", and returns null for any other URI.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.spi.IjsBackendServices;

public final class JdbcBackendFactory implements IjsBackendServices.Factory {

    @Override
    public IjsBackendServices createServices(final IjsBackendServices.Context c) {
        return c.getStorageUri().startsWith("jdbc:")
                ? new JdbcBackend(c.getStorageUri(), c.getUsername(), c.getPassword())
                        : null;
    }

}
