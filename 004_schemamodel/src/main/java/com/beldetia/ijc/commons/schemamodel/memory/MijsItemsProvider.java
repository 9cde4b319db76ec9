/*
 * Holds schema items in a concurrent in-memory map keyed by item reference, under the read-write
 * lock shared with the other in-memory providers. Besides the loads, saves and deletes of the
 * provider interface it offers containsItem, which the privileges provider uses to check
 * references before storing, and containsSchemaId. Schema ids are not stored separately: they are
 * derived from the keys on each call, so a schema disappears once its last item is deleted. Change
 * detection always reports no changes.
 */
package com.beldetia.ijc.commons.schemamodel.memory;

import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class MijsItemsProvider implements IjsItemsProvider {
    MijsItemsProvider(ReentrantReadWriteLock lock) {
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

    boolean containsSchemaId(String schemaId) {
        // Fails with NullPointerException on a null id; otherwise builds the set of schema ids
        // from the keys under the read lock that loadSchemaIds takes.
        Preconditions.checkNotNull(schemaId, "schemaId");
        final ImmutableSet<String> schemaIds = ImmutableSet.copyOf(loadSchemaIds());
        return schemaIds.contains(schemaId);
    }

    boolean containsItem(IjsItemRef itemRef) {
        Preconditions.checkNotNull(itemRef, "itemRef");
        lock.readLock().lock();
        try {
            return storage.containsKey(itemRef);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Iterable<? extends String> loadSchemaIds() {
        lock.readLock().lock();
        try {
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            // The builder drops duplicates, so items s1/a, s1/b and s2/c yield the two ids s1 and
            // s2.
            for (IjsItemRef r : storage.keySet()) {
                builder.add(r.getSchemaId());
            }
            return builder.build();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Iterable<? extends IjsItemRef> loadItemRefs(Constraint c) {
        // Stored items are themselves item references, so the filtered items serve directly as the
        // refs.
        return loadItems(c);
    }

    @Override
    public Iterable<? extends IjsItem> loadItems(final Constraint c) {
        lock.readLock().lock();
        try {
            return Iterables.filter(storage.values(), itemPredicate(c));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void saveItems(List<? extends IjsItem> inserts, List<? extends IjsItem> updates) {
        lock.writeLock().lock();
        try {
            for (IjsItem i : Iterables.concat(inserts, updates)) {
                storage.put(i, i);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteItems(List<? extends IjsItemRef> deletes) {
        lock.writeLock().lock();
        try {
            for (IjsItemRef r : deletes) {
                storage.remove(r);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean detectChanges(Constraint constraint) {
        return false;
    }

    private final ReentrantReadWriteLock lock;
    private final Map<IjsItemRef, IjsItem> storage = Maps.newConcurrentMap();

    /**
     * Null constraint fields match anything; schema id "s1" with item id "x" keeps only item x in
     * schema s1.
     */
    private static Predicate<IjsItem> itemPredicate(final Constraint c) {
        return new Predicate<IjsItem>() {
            @Override
            public boolean apply(IjsItem i) {
                if (c.getSchemaId() != null && !c.getSchemaId().equals(i.getSchemaId())) {
                    return false;
                }
                if (c.getItemId() != null && !c.getItemId().equals(i.getItemId())) {
                    return false;
                }
                return true;
            }
        };
    }
}
