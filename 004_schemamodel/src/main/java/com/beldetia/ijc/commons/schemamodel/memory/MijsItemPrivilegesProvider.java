/*
 * Keeps item privileges in a concurrent in-memory map keyed by the privilege itself, under the
 * lock shared with the other in-memory providers. Saving first checks through the items provider
 * that every privilege points at a stored item, then stores them; loads filter by schema, item,
 * authority and privilege id; deletes remove by equality with a stored privilege. Change detection
 * always reports no changes.
 */
package com.beldetia.ijc.commons.schemamodel.memory;

import com.beldetia.ijc.commons.schemamodel.api.IjsItemPrivilege;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemPrivilegesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class MijsItemPrivilegesProvider implements IjsItemPrivilegesProvider {
    MijsItemPrivilegesProvider(ReentrantReadWriteLock lock, MijsItemsProvider ip) {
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
    public Iterable<? extends IjsItemPrivilege> loadPrivileges(final Constraint c) {
        lock.readLock().lock();
        try {
            return Iterables.filter(storage.values(), itemPrivilegePredicate(c));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void savePrivileges(List<? extends IjsItemPrivilege> inserts, List<? extends IjsItemPrivilege> updates) {
        lock.writeLock().lock();
        try {
            // All privileges are checked before any is stored, so one unknown item reference
            // throws IllegalArgumentException and leaves the map unchanged.
            final Iterable<? extends IjsItemPrivilege> privileges = Iterables.concat(inserts, updates);
            for (IjsItemPrivilege p : privileges) {
                // containsItem takes the shared read lock while this thread holds the write lock,
                // which the reentrant lock allows.
                Preconditions.checkArgument(ip.containsItem(p.getItemRef()), "Unknown IJC schema item for privilege: " + p);
            }
            for (IjsItemPrivilege p : Iterables.concat(inserts, updates)) {
                storage.put(p, p);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deletePrivileges(List<? extends IjsItemPrivilege> deletes) {
        lock.writeLock().lock();
        try {
            for (IjsItemPrivilege p : deletes) {
                // Deletes take whole privileges and remove only entries equal to them; absent ones
                // are ignored.
                storage.remove(p);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean detectChanges(Constraint constraint) throws IjsStorageAccessException {
        return false;
    }

    private final ReentrantReadWriteLock lock;
    private final Map<IjsItemPrivilege, IjsItemPrivilege> storage = Maps.newConcurrentMap();
    private final MijsItemsProvider ip;

    /**
     * Each non-null constraint field must match and null fields are ignored; for instance
     * authority id "a" with privilege id "read" keeps only privileges of authority "a" with that
     * id, across every schema and item.
     */
    private static Predicate<IjsItemPrivilege> itemPrivilegePredicate(final Constraint c) {
        return new Predicate<IjsItemPrivilege>() {
            @Override
            public boolean apply(IjsItemPrivilege i) {
                if (c.getSchemaId() != null && !c.getSchemaId().equals(i.getItemRef().getSchemaId())) {
                    return false;
                }
                if (c.getItemId() != null && !c.getItemId().equals(i.getItemRef().getItemId())) {
                    return false;
                }
                if (c.getAuthorityId() != null && !c.getAuthorityId().equals(i.getAuthorityRef().getAuthorityId())) {
                    return false;
                }
                if (c.getPrivilegeId() != null && !c.getPrivilegeId().equals(i.getPrivilegeId())) {
                    return false;
                }
                return true;
            }
        };
    }
}
