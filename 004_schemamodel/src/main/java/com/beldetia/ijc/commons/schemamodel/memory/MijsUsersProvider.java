/*
 * Keeps users in a concurrent in-memory map keyed by user reference, under the read-write lock
 * shared with the other in-memory providers. Saves store each user under itself, deletes remove by
 * reference, and loads return the users that match a constraint on schema id, username and login
 * time. reset clears the map and is called when the controller destroys storage.
 */
package com.beldetia.ijc.commons.schemamodel.memory;

import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.beldetia.ijc.commons.schemamodel.api.IjsUserRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.beldetia.ijc.commons.schemamodel.spi.IjsUsersProvider;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class MijsUsersProvider implements IjsUsersProvider {
    MijsUsersProvider(ReentrantReadWriteLock lock, MijsItemsProvider ip) {
        this.lock = lock;
        this.ip = ip;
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
    public Iterable<? extends IjsUser> loadUsers(final Constraint c) {
        lock.readLock().lock();
        try {
            return Iterables.filter(storage.values(), itemPredicate(c));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void saveUsers(List<? extends IjsUser> inserts, List<? extends IjsUser> updates) {
        lock.writeLock().lock();
        try {
            // Inserts and updates are stored the same way; a user equal to one already stored
            // replaces it.
            final Iterable<? extends IjsUser> users = Iterables.concat(inserts, updates);
            for (IjsUser u : users) {
                storage.put(u, u);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteUsers(List<? extends IjsUserRef> deletes) throws IjsStorageAccessException {
        lock.writeLock().lock();
        try {
            for (IjsUserRef r : deletes) {
                // Only a ref equal to a stored key removes anything; unknown refs are skipped
                // without error.
                storage.remove(r);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private final ReentrantReadWriteLock lock;
    private final Map<IjsUserRef, IjsUser> storage = Maps.newConcurrentMap();
    private final MijsItemsProvider ip;

    /**
     * Null constraint fields are ignored and non-null ones need an equals match; e.g. username
     * "u1" with null schema id and login time keeps every user named "u1" in any schema.
     */
    private static Predicate<IjsUser> itemPredicate(final Constraint c) {
        return new Predicate<IjsUser>() {
            @Override
            public boolean apply(IjsUser u) {
                if (c.getSchemaId() != null && !c.getSchemaId().equals(u.getSchemaRef().getSchemaId())) {
                    return false;
                }
                if (c.getUsername() != null && !c.getUsername().equals(u.getUsername())) {
                    return false;
                }
                if (c.getLoginTime() != null && !c.getLoginTime().equals(u.getLoginTime())) {
                    return false;
                }
                return true;
            }
        };
    }
}
