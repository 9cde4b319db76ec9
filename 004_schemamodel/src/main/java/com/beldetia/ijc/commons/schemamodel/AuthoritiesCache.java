/*
 * Keeps an in-memory map of authorities, each stored under itself as key, which is filled from the
 * provider on first use and written through to the provider on every change. Reads go through
 * getCache, which loads the map lazily under the shared model lock. setAuthorities and
 * removeAuthorities hold the write lock while they change the map, then hand the resulting
 * inserts, updates or deletes to the provider.
 */
package com.beldetia.ijc.commons.schemamodel;

import com.beldetia.ijc.commons.schemamodel.api.IjsAuthority;
import com.beldetia.ijc.commons.schemamodel.api.IjsAuthorityRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsAuthoritiesProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

/**
 * This is the implementation of the IJS authority cache.
 */
public final class AuthoritiesCache {

    /** Creates a new cache instance. */
    public AuthoritiesCache(
            IjsAuthoritiesProvider authoritiesProvider,
            ReentrantReadWriteLock modelLock) {
        this.authoritiesProvider = Preconditions.checkNotNull(authoritiesProvider, "authoritiesProvider");
        this.modelLock = Preconditions.checkNotNull(modelLock, "modelLock");
    }

    /**
     * Returns null when no cached authority equals the ref. Every public method here goes through
     * getCache, so whichever call comes first triggers the full load.
     */
    public IjsAuthority getAuthority(IjsAuthorityRef ref) {
        Preconditions.checkNotNull(ref, "ref");
        return getCache().get(ref);
    }

    public Iterable<? extends IjsAuthority> getAuthorities() {
        // This is a live view of the map's values, so later set or remove calls show up in it, and
        // callers cannot remove entries through it.
        return Iterables.unmodifiableIterable(getCache().values());
    }

    public void setAuthorities(Iterable<? extends IjsAuthority> authorities) {
        modelLock.writeLock().lock();
        try {
            // update the model cache
            Map<IjsAuthorityRef, IjsAuthority> map = getCache();
            ImmutableList.Builder<IjsAuthority> updates = ImmutableList.builder();
            ImmutableList.Builder<IjsAuthority> inserts = ImmutableList.builder();
            for (IjsAuthority i : authorities) {
                // put returns the previous value, so an authority already cached counts as an
                // update and a new one as an insert. A duplicate in the input is an insert the
                // first time and an update the second. Empty input still calls the provider with
                // two empty lists.
                if (null != map.put(i, i)) {
                    updates.add(i);
                }
                else {
                    inserts.add(i);
                }
            }

            // save the changes
            authoritiesProvider.saveAuthorities(
                    inserts.build(),
                    updates.build());
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    public void removeAuthorities(Iterable<? extends IjsAuthorityRef> authorityRefs) {
        modelLock.writeLock().lock();
        try {
            // update the model cache
            Map<IjsAuthorityRef, IjsAuthority> map = getCache();
            ImmutableList.Builder<IjsAuthorityRef> deletes = ImmutableList.builder();
            for (IjsAuthorityRef r : authorityRefs) {
                // Only refs that were actually cached are passed to the provider. Unknown refs,
                // and repeats of a ref already removed, are skipped.
                if (null != map.remove(r)) {
                    deletes.add(r);
                }
            }

            // save the changes
            authoritiesProvider.deleteAuthorities(deletes.build());
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    private Map<IjsAuthorityRef, IjsAuthority> getCache() {
        // Callers such as setAuthorities already hold the write lock here, which is allowed
        // because the lock is reentrant and a write holder may also take the read lock.
        modelLock.readLock().lock();
        try {
            // The read lock cannot be upgraded, so it is released before the write lock is taken.
            // The null check is repeated because another thread may have loaded the map in
            // between.
            if (cache == null) {
                modelLock.readLock().unlock();
                modelLock.writeLock().lock();
                try {
                    if (cache == null) {
                        Map<IjsAuthorityRef, IjsAuthority> map = Maps.newConcurrentMap();
                        Iterable<? extends IjsAuthority> authorities = authoritiesProvider.loadAuthorities();
                        for (IjsAuthority a : authorities) {
                            map.put(a, a);
                        }
                        // only update the model cache at the very last possible moment
                        cache = map;
                    }
                }
                finally {
                    // Taking the read lock again before dropping the write lock keeps the outer
                    // finally's unlock balanced, also when loading throws. In that case cache
                    // stays null and the next call retries the load.
                    modelLock.readLock().lock();
                    modelLock.writeLock().unlock();
                }
            }
            return cache;
        }
        finally {
            modelLock.readLock().unlock();
        }
    }


    private final IjsAuthoritiesProvider authoritiesProvider;
    private final ReentrantReadWriteLock modelLock;

    //<editor-fold defaultstate="collapsed" desc="model cache">
    @GuardedBy("modelLock")
    private Map<IjsAuthorityRef, IjsAuthority> cache;
    //</editor-fold>

}
