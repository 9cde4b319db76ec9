/*
 * Builds the in-memory backend for storage URIs starting with "mijs:". Each such call creates a
 * fresh Mijs holding one lock and one instance of each provider and of the controller, all sharing
 * that lock; the privileges, inventory and users providers also receive the items provider. The
 * create methods return those same instances on every call, so everything obtained from one
 * services object works on one in-memory store, and separate services objects never share data.
 */
package com.beldetia.ijc.commons.schemamodel.memory;

import com.beldetia.ijc.commons.schemamodel.spi.IjsAuthoritiesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsBackendServices;
import com.beldetia.ijc.commons.schemamodel.spi.IjsInventoryProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemPrivilegesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageController;
import com.beldetia.ijc.commons.schemamodel.spi.IjsUsersProvider;
import com.google.common.base.MoreObjects;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MijsFactory implements IjsBackendServices.Factory {
    @Override
    public IjsBackendServices createServices(IjsBackendServices.Context c) {
        // The prefix check is case-sensitive: "mijs:demo" is accepted, while "MIJS:demo" or any
        // other scheme gets null.
        if (c.getStorageUri().startsWith("mijs:")) {
            return new Mijs(c.getStorageUri());
        }
        return null;
    }

    private static final class Mijs implements IjsBackendServices {
        public Mijs(String uri) {
            this.uri = uri;
            // The lock field initializer runs before this constructor body, so every provider
            // receives the same non-null lock.
            this.ip = new MijsItemsProvider(lock);
            this.pp = new MijsItemPrivilegesProvider(lock, ip);
            this.np = new MijsInventoryProvider(lock, ip);
            this.up = new MijsUsersProvider(lock, ip);
            this.ap = new MijsAuthoritiesProvider(lock);
            // The controller is built last because it takes the items, privileges, users and
            // authorities providers so it can reset them.
            this.sc = new MijsController(lock, ip, pp, up, ap);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper("Mijs")
                    .add("uri", uri)
                    .toString();
        }

        @Override
        public IjsStorageController createStorageController() {
            return sc;
        }

        @Override
        public IjsItemsProvider createItemsProvider() {
            return ip;
        }

        @Override
        public IjsItemPrivilegesProvider createItemPrivilegesProvider() {
            return pp;
        }

        @Override
        public IjsInventoryProvider createInventoryProvider() {
            return np;
        }

        @Override
        public IjsUsersProvider createUsersProvider() {
            return up;
        }

        @Override
        public IjsAuthoritiesProvider createAuthoritiesProvider() {
            return ap;
        }

        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private final MijsController sc;
        private final MijsItemsProvider ip;
        private final MijsItemPrivilegesProvider pp;
        private final MijsInventoryProvider np;
        private final MijsUsersProvider up;
        private final MijsAuthoritiesProvider ap;
        private final String uri;
    }
}
