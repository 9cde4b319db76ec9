/*
 * Keeps inventory items in a concurrent in-memory map keyed by inventory item reference, under the
 * lock shared with the other in-memory providers. Saves store each item under itself, deletes
 * remove by reference, and loads return the stored items whose schema item matches a constraint on
 * schema id and item id.
 */
package com.beldetia.ijc.commons.schemamodel.memory;

import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItemRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsInventoryProvider;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class MijsInventoryProvider implements IjsInventoryProvider {
    MijsInventoryProvider(ReentrantReadWriteLock lock, MijsItemsProvider ip) {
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
    public Iterable<? extends IjsInventoryItem> loadInventory(final Constraint c) {
        lock.readLock().lock();
        try {
            // Iterables.filter returns a lazy view, so the predicate runs as the caller iterates,
            // against the map's contents at that time.
            return Iterables.filter(storage.values(), itemPredicate(c));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void saveInventory(List<? extends IjsInventoryItem> inserts, List<? extends IjsInventoryItem> updates) {
        lock.writeLock().lock();
        try {
            // Inserts and updates are treated alike; a later entry with an equal key replaces an
            // earlier one.
            for (IjsInventoryItem i : Iterables.concat(inserts, updates)) {
                storage.put(i, i);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteInventory(List<? extends IjsInventoryItemRef> deletes) {
        lock.writeLock().lock();
        try {
            for (IjsInventoryItemRef r : deletes) {
                storage.remove(r);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private final ReentrantReadWriteLock lock;
    private final Map<IjsInventoryItemRef, IjsInventoryItem> storage = Maps.newConcurrentMap();
    private final MijsItemsProvider ip;

    /**
     * A null field in the constraint means no restriction on it, so an empty constraint matches
     * every item; e.g. schema id "s1" with a null item id keeps all items whose schema item is in
     * "s1".
     */
    private static Predicate<IjsInventoryItem> itemPredicate(final Constraint c) {
        return new Predicate<IjsInventoryItem>() {
            @Override
            public boolean apply(IjsInventoryItem i) {
                if (c.getSchemaId() != null && !c.getSchemaId().equals(i.getSchemaItem().getSchemaId())) {
                    return false;
                }
                if (c.getItemId() != null && !c.getItemId().equals(i.getSchemaItem().getItemId())) {
                    return false;
                }
                return true;
            }
        };
    }
}
