/*
 * Caches one combined lookup per database product. Because handles are equal per product, every
 * URI of one product shares the same lookup.
 */
package com.beldetia.api.ijc.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Per-database lookup: services registered for the handle's product under the path
 * {@code Databases/<product>} (META-INF/namedservices) come first, followed by the services
 * registered for every database in the default lookup.
 */
public final class DbLookup {

    private static final Map<DbHandle, Lookup> LOOKUPS = new ConcurrentHashMap<>();

    private DbLookup() {
    }

    public static Lookup getLookup(DbHandle handle) {
        // computeIfAbsent builds the ProxyLookup once per handle, even under concurrent calls. The
        // product's path lookup is listed first, so its services come before the default ones.
        return LOOKUPS.computeIfAbsent(handle,
                h -> new ProxyLookup(Lookups.forPath(getPath(h)), Lookup.getDefault()));
    }

    /** Registration path of the services that belong to one database product only. */
    public static String getPath(DbHandle handle) {
        return "Databases/" + handle.getProduct();
    }
}
