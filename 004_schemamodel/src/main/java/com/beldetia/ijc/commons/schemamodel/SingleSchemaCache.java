/*
 * Caches the items (with their privileges), inventory items and users of one schema, loading all
 * three lazily from their providers on first need and writing every change back through them. Each
 * cache is a concurrent map in which an entry is stored under itself as key, so lookups by ref
 * depend on refs and entries being equal. getCaches performs the lazy load under the shared
 * read/write lock and returns the three maps in a fixed array order. The set and remove methods
 * hold the write lock while they update a map, then pass inserts, updates and deletes to the
 * providers. Item changes are ordered by parent-child relation, so parents are saved before their
 * children and deleted after them.
 */
package com.beldetia.ijc.commons.schemamodel;

import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemPrivilege;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.beldetia.ijc.commons.schemamodel.api.IjsUserRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsInventoryProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemPrivilegesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsUsersProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.openide.util.TopologicalSortException;
import org.openide.util.Utilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the IJS single schema item cache.
 */
public final class SingleSchemaCache {

    /** Creates a new cache instance. */
    public SingleSchemaCache(
            final String schemaId,
            final IjsItemsProvider itemsProvider,
            final IjsItemPrivilegesProvider itemPrivilegesProvider,
            final IjsInventoryProvider inventoryProvider,
            final IjsUsersProvider usersProvider,
            final ReentrantReadWriteLock modelLock) {
        // Every argument is required, and a null one fails fast with a NullPointerException that
        // names it.
        Preconditions.checkNotNull(schemaId, "schemaId");
        Preconditions.checkNotNull(itemsProvider, "itemsProvider");
        Preconditions.checkNotNull(itemPrivilegesProvider, "itemPrivilegesProvider");
        Preconditions.checkNotNull(inventoryProvider, "inventoryProvider");
        Preconditions.checkNotNull(usersProvider, "usersProvider");
        Preconditions.checkNotNull(modelLock, "modelLock");

        this.schemaId = schemaId;
        this.itemsProvider = itemsProvider;
        this.itemPrivilegesProvider = itemPrivilegesProvider;
        this.inventoryProvider = inventoryProvider;
        this.usersProvider = usersProvider;
        this.modelLock = modelLock;
    }

    public String getSchemaId() {
        return schemaId;
    }

    //<editor-fold defaultstate="collapsed" desc="Items / Privileges">
    @SuppressWarnings("unchecked")
    public IjsItem getItem(IjsItemRef ref) {
        // A ref from another schema is rejected with IllegalArgumentException before any lock is
        // taken.
        Preconditions.checkNotNull(ref, "ref");
        Preconditions.checkArgument(
                ref.getSchemaId().equals(schemaId),
                "Schema ID mismatch, expecting '%s', but got: '%s'",
                schemaId,
                ref.getSchemaId());
        // The write lock is held across the whole lookup, including a possible provider load
        // below.
        modelLock.writeLock().lock();
        try {
            // init is false, so this call never triggers the full load; caches[0] stays null until
            // some other method has loaded all caches.
            Object[] caches = getCaches(false);
            Map<IjsItemRef, IjsItem> cache = (Map<IjsItemRef, IjsItem>) caches[0];
            if (cache != null) {
                return cache.get(ref);
            }
            else {
                // Without a full cache, only this one item and its privileges are fetched, by
                // adding the item ID to both provider constraints. The result answers this call
                // and is not stored, so repeated calls load again.
                Map<IjsItemRef, IjsItem> items = loadItems(
                        ref.getSchemaId(),
                        ref.getItemId(),
                        itemsProvider,
                        itemPrivilegesProvider);
                return items.get(ref);
            }
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    public Iterable<? extends IjsItem> getItems() {
        return Iterables.unmodifiableIterable(getItemsCache().values());
    }

    public void setItems(Iterable<? extends IjsItem> items) {
        modelLock.writeLock().lock();
        try {
            // Loads all three caches first if needed, so inserts and updates are judged against
            // the provider's current contents.
            Map<IjsItemRef, IjsItem> map = getItemsCache();

            // organize updated data by update type
            ImmutableList.Builder<IjsItem> itemUpdates = ImmutableList.builder();
            List<IjsItem> itemInserts = Lists.newArrayList();

            ImmutableList.Builder<IjsItemPrivilege> privInserts =
                    ImmutableList.builder();
            ImmutableList.Builder<IjsItemPrivilege> privDeletes =
                    ImmutableList.builder();

            for (IjsItem i : items) {
                // Putting the item into the map before sorting lets topoSortByParentChild find
                // parents that are themselves new in this batch. An item repeated in the input is
                // an insert first and an update the second time.
                IjsItem orig = map.put(i, i);
                if (null != orig) {//update
                    ImmutableSet<IjsItemPrivilege> origPrivs =
                            ImmutableSet.copyOf(orig.getPrivileges());
                    ImmutableSet<IjsItemPrivilege> nuePrivs =
                            ImmutableSet.copyOf(i.getPrivileges());
                    // Example: stored privileges {A, B} and new privileges {B, C} give an insert
                    // of C and a delete of A, and B is left alone.
                    privInserts.addAll(Sets.difference(nuePrivs, origPrivs));
                    privDeletes.addAll(Sets.difference(origPrivs, nuePrivs));
                    itemUpdates.add(i);
                }
                else {//insert
                    // A new item brings all of its privileges as inserts.
                    privInserts.addAll(i.getPrivileges());
                    itemInserts.add(i);
                }
            }

            //commit item inserts
            List<IjsItem> sortedInserts = topoSortByParentChild(itemInserts, false, map);
            itemsProvider.saveItems(sortedInserts, itemUpdates.build());

            //commit privilege inserts and delete
            itemPrivilegesProvider.savePrivileges(privInserts.build(), ImmutableList.<IjsItemPrivilege>of());
            itemPrivilegesProvider.deletePrivileges(privDeletes.build());
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    public void removeItems(Iterable<? extends IjsItemRef> itemRefs) {
        modelLock.writeLock().lock();
        try {
            Map<IjsItemRef, IjsItem> map = getItemsCache();

            // identify items and associated privileges to delete
            List<IjsItem> itemDeletes = Lists.newArrayList();
            ImmutableList.Builder<IjsItemPrivilege> privDeletes = ImmutableList.builder();
            for (IjsItemRef r : itemRefs) {
                // get is used rather than remove, because the items must stay in the map until
                // sorting, which resolves parents through it.
                IjsItem item = map.get(r);
                if (item != null) {
                    itemDeletes.add(item);
                    privDeletes.addAll(item.getPrivileges());
                }
            }

            // sort items in removal order
            List<IjsItem> sortedItemDeletes = topoSortByParentChild(itemDeletes, true, map);

            // update cache
            for (IjsItem i : itemDeletes) {
                map.remove(i);
            }

            // commit item deletes and privilege deletes
            itemPrivilegesProvider.deletePrivileges(privDeletes.build());
            itemsProvider.deleteItems(sortedItemDeletes);
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<IjsItemRef, IjsItem> getItemsCache() {
        // Index 0 of the array is the items map. With init true, any missing cache is loaded
        // before getCaches returns, so the cast map is not null.
        Object cache[] = getCaches(true);
        return (Map<IjsItemRef, IjsItem>) cache[0];
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Inventory">
    public IjsInventoryItem getInventoryItem(IjsInventoryItemRef ref) {
        Preconditions.checkNotNull(ref, "ref");
        // Rejects refs whose schema item belongs to another schema; a ref that is not cached
        // returns null.
        Preconditions.checkArgument(
                ref.getSchemaItem().getSchemaId().equals(schemaId),
                "Schema ID mismatch, expecting '%s', but got: '%s'",
                schemaId,
                ref.getSchemaItem().getSchemaId());
        return getInventoryCache().get(ref);
    }

    public Iterable<? extends IjsInventoryItem> getInventoryItems() {
        // This is a live view of the cached values: it reflects later changes and cannot be
        // modified through.
        return Iterables.unmodifiableIterable(getInventoryCache().values());
    }

    public void setInventoryItems(Iterable<? extends IjsInventoryItem> items) {
        modelLock.writeLock().lock();
        try {
            // update the model cache
            Map<IjsInventoryItemRef, IjsInventoryItem> map = getInventoryCache();
            ImmutableList.Builder<IjsInventoryItem> itemUpdates = ImmutableList.builder();
            ImmutableList.Builder<IjsInventoryItem> itemInserts = ImmutableList.builder();
            for (IjsInventoryItem i : items) {
                // An inventory item already cached is an update, otherwise it is an insert. The
                // provider is called even when both lists are empty.
                if (null != map.put(i, i)) {
                    itemUpdates.add(i);
                }
                else {
                    itemInserts.add(i);
                }
            }
            // save the changes
            inventoryProvider.saveInventory(itemInserts.build(), itemUpdates.build());
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    public void removeInventoryItems(Iterable<? extends IjsInventoryItemRef> itemRefs) {
        modelLock.writeLock().lock();
        try {
            // update the model cache
            Map<IjsInventoryItemRef, IjsInventoryItem> map = getInventoryCache();
            ImmutableList.Builder<IjsInventoryItemRef> itemDeletes =
                    ImmutableList.builder();
            for (IjsInventoryItemRef r : itemRefs) {
                // Only refs that were actually removed from the cache reach the provider.
                if (null != map.remove(r)) {
                    itemDeletes.add(r);
                }
            }
            // save the changes
            inventoryProvider.deleteInventory(itemDeletes.build());
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<IjsInventoryItemRef, IjsInventoryItem> getInventoryCache() {
        Object cache[] = getCaches(true);
        // Index 1 is the inventory map.
        return (Map<IjsInventoryItemRef, IjsInventoryItem>) cache[1];
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Users">
    public IjsUser getUser(IjsUserRef ref) {
        Preconditions.checkNotNull(ref, "ref");
        // The user's schema is taken from its schema ref, and a mismatch throws
        // IllegalArgumentException.
        Preconditions.checkArgument(
                ref.getSchemaRef().getSchemaId().equals(schemaId),
                "Schema ID mismatch, expecting '%s', but got: '%s'",
                schemaId,
                ref.getSchemaRef().getSchemaId());
        return getUsersCache().get(ref);
    }

    public Iterable<? extends IjsUser> getUsers() {
        return Iterables.unmodifiableIterable(getUsersCache().values());
    }

    public void setUsers(Iterable<? extends IjsUser> users) {
        modelLock.writeLock().lock();
        try {
            // update the model cache
            Map<IjsUserRef, IjsUser> map = getUsersCache();
            ImmutableList.Builder<IjsUser> inserts = ImmutableList.builder();
            ImmutableList.Builder<IjsUser> updates = ImmutableList.builder();
            for (IjsUser u : users) {
                // put's previous value decides between update and insert, so a user repeated in
                // the input is an insert and then an update.
                if (null != map.put(u, u)) {
                    updates.add(u);
                }
                else {
                    inserts.add(u);
                }
            }

            // save the changes
            usersProvider.saveUsers(
                    inserts.build(),
                    updates.build());
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    public void removeUsers(Iterable<? extends IjsUserRef> userRefs) {
        modelLock.writeLock().lock();
        try {
            // update the model cache
            Map<IjsUserRef, IjsUser> map = getUsersCache();
            ImmutableList.Builder<IjsUserRef> deletes = ImmutableList.builder();
            for (IjsUserRef r : userRefs) {
                // Unknown refs are skipped, and only users actually removed are deleted in the
                // provider.
                if (null != map.remove(r)) {
                    deletes.add(r);
                }
            }

            // save the changes
            usersProvider.deleteUsers(deletes.build());
        }
        finally {
            modelLock.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<IjsUserRef, IjsUser> getUsersCache() {
        Object cache[] = getCaches(true);
        // Index 2 is the users map.
        return (Map<IjsUserRef, IjsUser>) cache[2];
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Utility methods">
    private Object[] getCaches(boolean init) {
        // Returns a fresh array [items, inventory, users] read under the read lock, and callers
        // index it by that position. The calling thread may already hold the write lock, as in
        // setItems; that is allowed because the lock is reentrant and a write holder may also take
        // the read lock.
        modelLock.readLock().lock();
        try {
            // With init false nothing is loaded and any field may come back null. With init true,
            // a single missing cache is enough to enter, and then only the missing ones are
            // loaded.
            if ((itemsCache == null || inventoryCache == null || usersCache == null)
                    && init) {
                // The read lock cannot be upgraded, so it is dropped before taking the write lock.
                // Each cache is checked again because another thread may have loaded it in the
                // gap.
                modelLock.readLock().unlock();
                modelLock.writeLock().lock();
                try {
                    if(itemsCache == null) {
                        // This is the full load: a null itemId means no item filter.
                        itemsCache = loadItems(
                                schemaId,
                                null,
                                itemsProvider,
                                itemPrivilegesProvider);
                    }

                    if (inventoryCache == null) {
                        Map<IjsInventoryItemRef, IjsInventoryItem> map = Maps.newConcurrentMap();
                        // The provider is asked for this schema only, but results are still
                        // checked, and entries from another schema are logged and left out.
                        IjsInventoryProvider.Constraint c =
                                new IjsInventoryProvider.Constraint().setSchemaId(schemaId);
                        Iterable<? extends IjsInventoryItem> _items =
                                inventoryProvider.loadInventory(c);

                        for (IjsInventoryItem i : _items) {
                            if (schemaId.equals(i.getSchemaItem().getSchemaId())) {
                                map.put(i, i);
                            }
                            else {
                                LOG.info(
                                        "IjsInventoryProvider loaded an inventory item from a different IJC schema: "
                                            + "requested schemaId = '{}', "
                                            + "user's schemaId = '{}'",
                                        new Object[]{
                                            schemaId,
                                            i.getSchemaItem().getSchemaId()});
                            }
                        }

                        // only update the model cache at the very last possible moment
                        inventoryCache = map;
                    }

                    if (usersCache == null) {
                        Map<IjsUserRef, IjsUser> map = Maps.newConcurrentMap();
                        IjsUsersProvider.Constraint c =
                                new IjsUsersProvider.Constraint().setSchemaId(schemaId);
                        Iterable<? extends IjsUser> _users = usersProvider.loadUsers(c);
                        for (IjsUser u : _users) {
                            // Same filtering as for inventory: users whose schema ref names
                            // another schema are logged and dropped.
                            if (schemaId.equals(u.getSchemaRef().getSchemaId())) {
                                map.put(u, u);
                            }
                            else {
                                LOG.info(
                                        "IjsUsersProvider loaded a user from a different IJC schema: "
                                            + "requested schemaId = '{}', "
                                            + "user's schemaId = '{}'",
                                        new Object[]{
                                            schemaId,
                                            u.getSchemaRef().getSchemaId()});
                            }
                        }
                        // only update the model cache at the very last possible moment
                        usersCache = map;
                    }
                }
                finally {
                    // Re-acquiring the read lock before dropping the write lock balances the outer
                    // finally. If a load throws, that field stays null and the next call tries
                    // again, while caches assigned earlier in this call remain.
                    modelLock.readLock().lock();
                    modelLock.writeLock().unlock();
                }
            }
            return new Object[]{itemsCache, inventoryCache, usersCache};
        }
        finally {
            modelLock.readLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<IjsItem> topoSortByParentChild(
            List<IjsItem> itemsToSort,
            boolean reverse,
            Map<IjsItemRef, IjsItem> itemsByRef) {

        // Edges map each parent to the children that must follow it. Parents are looked up in
        // itemsByRef, so a parent may be an item outside itemsToSort, and items without a parent
        // ref get no edge.
        Map<IjsItem, Set<IjsItem>> edges = Maps.newHashMap();
        for (IjsItem i : itemsToSort) {
            IjsItemRef parentRef = i.getParentItemRef();
            if (parentRef == null) {
                continue;
            }

            IjsItem parent = itemsByRef.get(parentRef);
            Set<IjsItem> kids = edges.get(parent);
            if (kids == null) {
                kids = Sets.newHashSet();
                edges.put(parent, kids);
            }
            kids.add(i);
        }

        List<IjsItem> sortedItems;
        try {
            // Example: itemsToSort [C, P], where C's parent is P, sorts to [P, C], and reverse
            // turns that into [C, P] in place.
            sortedItems = Utilities.topologicalSort(itemsToSort, edges);
            if (reverse) {
                Collections.<IjsItem>reverse(sortedItems);
            }
        }
        catch (TopologicalSortException ex) {
            LOG.info(null, ex);
            sortedItems = itemsToSort;
        }

        return sortedItems;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="LOAD methods">
    private static Map<IjsItemRef, Set<IjsItemPrivilege>> privilegesByItem(
            Iterable<? extends IjsItemPrivilege> privileges) {
        // Groups privileges by their item ref; for example, p1 and p2 of item X and p3 of item Y
        // give {X: {p1, p2}, Y: {p3}}.
        Map<IjsItemRef, Set<IjsItemPrivilege>> map = Maps.newHashMap();
        for (IjsItemPrivilege p : privileges) {
            Set<IjsItemPrivilege> itemPrivileges = map.get(p.getItemRef());
            if (itemPrivileges == null) {
                itemPrivileges = Sets.newHashSet();
                map.put(p.getItemRef(), itemPrivileges);
            }
            itemPrivileges.add(p);
        }
        return map;
    }

    private static Map<IjsItemRef, IjsItem> loadItems(
            String schemaId,
            String itemId,
            IjsItemsProvider itemsProvider,
            IjsItemPrivilegesProvider itemPrivilegesProvider) {
        Preconditions.checkNotNull(schemaId, "schemaId");
        Map<IjsItemRef, IjsItem> map = Maps.newConcurrentMap();

        IjsItemsProvider.Constraint itemsConstraint =
                new IjsItemsProvider.Constraint().setSchemaId(schemaId);
        // A null or empty itemId loads the whole schema; otherwise both the item and privilege
        // queries are narrowed to that single item.
        if (!Strings.isNullOrEmpty(itemId)) {
            itemsConstraint = itemsConstraint.setItemId(itemId);
        }
        Iterable<? extends IjsItem> _items = itemsProvider.loadItems(itemsConstraint);

        IjsItemPrivilegesProvider.Constraint privilegesConstraint =
                new IjsItemPrivilegesProvider.Constraint().setSchemaId(schemaId);
        if (!Strings.isNullOrEmpty(itemId)) {
            privilegesConstraint = privilegesConstraint.setItemId(itemId);
        }
        Iterable<? extends IjsItemPrivilege> _privileges =
                itemPrivilegesProvider.loadPrivileges(privilegesConstraint);

        Map<IjsItemRef, Set<IjsItemPrivilege>> privsByItem =
                privilegesByItem(_privileges);

        for (IjsItem i : _items) {
            if (schemaId.equals(i.getSchemaId())) {
                // The item itself serves as the key into the ref-keyed privilege map. Privileges
                // whose item is not among the loaded items are never looked up and so are dropped.
                Set<IjsItemPrivilege> privs = privsByItem.get(i);
                IjsItem item;
                if (privs != null) {
                    // The item is rebuilt from a copy with each loaded privilege added, since
                    // privileges come from a separate provider.
                    IjsItem.Builder b = IjsItem.builder().copyOf(i);
                    for (IjsItemPrivilege p : privs) {
                        b.addPrivilege(p.getAuthorityRef(), p.getPrivilegeId());
                    }
                    item = b.build();
                }
                else {
                    // Items with no loaded privileges are kept exactly as the provider returned
                    // them.
                    item = i;
                }
                map.put(item, item);
            }
            else {
                // Items from another schema are logged and not cached.
                LOG.info("IjsItemsProvider loaded an item from a different IJC schema: "
                        + "requested schemaId = '{}', "
                        + "item's schemaId = '{}'",
                        new Object[]{
                            schemaId,
                            i.getSchemaId()});
            }
        }

        return map;
    }
    //</editor-fold>

    private static final Logger LOG =
            LoggerFactory.getLogger(SingleSchemaCache.class.getName());

    private final String schemaId;
    private final IjsItemsProvider itemsProvider;
    private final IjsItemPrivilegesProvider itemPrivilegesProvider;
    private final IjsInventoryProvider inventoryProvider;
    private final IjsUsersProvider usersProvider;
    /**
     * The lock is supplied by the caller, so a single lock can guard several caches at once.
     */
    private final ReentrantReadWriteLock modelLock;

    //<editor-fold defaultstate="collapsed" desc="model caches">
    @GuardedBy("modelLock")
    private Map<IjsItemRef, IjsItem> itemsCache;

    @GuardedBy("modelLock")
    private Map<IjsInventoryItemRef, IjsInventoryItem> inventoryCache;

    @GuardedBy("modelLock")
    private Map<IjsUserRef, IjsUser> usersCache;
    //</editor-fold>
}
