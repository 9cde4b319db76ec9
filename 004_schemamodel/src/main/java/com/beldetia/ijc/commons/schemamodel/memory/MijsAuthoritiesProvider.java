/*
 * Keeps authorities in a concurrent in-memory map keyed by their reference, guarded by the
 * read-write lock shared with the other in-memory providers. Saves put each inserted or updated
 * authority under itself as key, loads return the map's stored values, and deletes remove by
 * reference; reset clears everything and is what storage teardown calls.
 */
package com.beldetia.ijc.commons.schemamodel.memory;

import com.beldetia.ijc.commons.schemamodel.api.IjsAuthority;
import com.beldetia.ijc.commons.schemamodel.api.IjsAuthorityRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsAuthoritiesProvider;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class MijsAuthoritiesProvider implements IjsAuthoritiesProvider {
    MijsAuthoritiesProvider(ReentrantReadWriteLock lock) {
        this.lock = lock;
    }

    void reset() {
        lock.writeLock().lock();
        try {
            storage.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Iterable<? extends IjsAuthority> loadAuthorities() {
        lock.readLock().lock();
        try {
            return storage.values();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void saveAuthorities(List<? extends IjsAuthority> inserts, List<? extends IjsAuthority> updates) {
        lock.writeLock().lock();
        try {
            // Inserts and updates are handled alike: put replaces any entry with an equal key, so
            // an update for an unknown authority simply adds it, and a duplicate across the lists
            // leaves the last one stored.
            final Iterable<? extends IjsAuthority> authorities = Iterables.concat(inserts, updates);
            for (IjsAuthority authority : authorities) {
                storage.put(authority, authority);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteAuthorities(List<? extends IjsAuthorityRef> deletes) {
        lock.writeLock().lock();
        try {
            for (IjsAuthorityRef r : deletes) {
                // Removal finds an entry only when the ref equals a stored key; refs with no entry
                // are ignored.
                storage.remove(r);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private final ReentrantReadWriteLock lock;
    private final Map<IjsAuthorityRef, IjsAuthority> storage = Maps.newConcurrentMap();

}
