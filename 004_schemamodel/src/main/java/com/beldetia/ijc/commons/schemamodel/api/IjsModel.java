package com.beldetia.ijc.commons.schemamodel.api;

import com.beldetia.ijc.commons.schemamodel.AuthoritiesCache;
import com.beldetia.ijc.commons.schemamodel.SingleSchemaCache;
import com.beldetia.ijc.commons.schemamodel.spi.IjsAuthoritiesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsInventoryProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemPrivilegesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsUsersProvider;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

/*
 * LOCK WARNING: make sure that you acquire containing model lock before acquiring any data cache lock.
 * Otherwise deadlocks will occur, especially due to loadAll and getAll* doing loops.
 * Ideally, the code should look like:
 * modelLock.read.lock();
 * try {
 *     cache = getCache();
 *     item = cache.getItem(itemRef);
 * } finally {
 *     modelLock.read.unlock();
 * }
 * This way cache will be visible externally and all complex operations can be used safely.
 */

/**
 * Manages one or more schemas, their items, users and inventory items.
 *
 * <p>
 * This is the top-level item from where everything is reached.
 * It provides for adding and removing items, users, authorities and inventory items.
 *
 * <p>
 * All operations are thread-safe unless documented otherwise.
 *
 * @see IjsItem
 * @see IjsUser
 * @see IjsAuthority
 * @see IjsInventoryItem
 * @see IjsItemChangeListener
 * @see IjsAuthorityChangeListener
 *
 */
public final class IjsModel {

  /*------------------------ ITEMS ----------------------*/

  /**
   * Returns ids of every schema present, in no particular order.
   */
  public Collection<? extends String> getSchemaIds() {
    // Loads every schema id on the first call, and returns a snapshot, so schemas added later are
    // not included.
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    for (SingleSchemaCache ssc : getAllSchemaCaches())
      b.add(ssc.getSchemaId());
    return b.build();
  }

  /**
   * Looks for given item, returns absent result if cannot be found.
   *
   * @param ref some item reference
   * @return either some item or absent 'Optional'
   */
  public Optional<IjsItem> findItem(IjsItemRef ref) {
    // An unknown schema id gets a new cache created and registered, so this lookup also writes to
    // the map.
    SingleSchemaCache ssc = getSingleSchemaCache(ref.getSchemaId());
    return Optional.fromNullable(ssc.getItem(ref));
  }

  /**
   * Returns items matching given filter.
   *
   * @param filter items filter
   * @return set of items according to filter
   * @see IjsItemsFilter
   * @see ImmutableSet
   */
  public Iterable<? extends IjsItem> findItems(final IjsItemsFilter filter) {
    Iterable<? extends IjsItem> items;
    // A single-schema filter lets the search touch only that schema's cache, instead of loading
    // every schema.
    if (filter instanceof IjsItemsFilter.SingleSchemaFilter) {
      // we could avoid a few allocations, but we'll keep code simple
      String schemaId = ((IjsItemsFilter.SingleSchemaFilter) filter).getSchemaId();
      SingleSchemaCache ssc = getSingleSchemaCache(schemaId);
      Iterable<? extends IjsItem> items0 = ssc.getItems();
      items = Iterables.filter(items0, IjsItemsFilter.predicate(filter));
    } else {
      Set<? extends SingleSchemaCache> all = getAllSchemaCaches();
      ImmutableSet.Builder<Iterable<? extends IjsItem>> b = ImmutableSet.builder();
      for (SingleSchemaCache ssc : all)
        b.add(ssc.getItems());
      Iterable<? extends IjsItem> items0 = Iterables.concat(b.build());
      items = Iterables.filter(items0, IjsItemsFilter.predicate(filter));
    }
    // The copy evaluates the lazy filter now, so the caller gets a snapshot that later cache
    // changes do not alter.
    return ImmutableSet.copyOf(items);
  }

  /**
   * Adds a collection of new items to the model.
   *
   * <p>
   * Items can be of all schemas present and new schemas are allowed.
   * If some of the items already exist, they are completely replaced by the
   * values supplied here.
   *
   * @param items items to add
   * @see #removeItems(java.lang.Iterable)
   */
  public void addItems(Iterable<? extends IjsItem> items) {
    // Grouping by schema id gives each schema cache one setItems call with all of its items. Empty
    // input touches no cache.
    Map<String, Set<IjsItem>> clusters = clusterizeItems(items);
    for (Map.Entry<String, Set<IjsItem>> cluster : clusters.entrySet()) {
      SingleSchemaCache ssc = getSingleSchemaCache(cluster.getKey());
      ssc.setItems(cluster.getValue());
    }
  }

  /**
   * Removes a collection of items from the model.
   *
   * <p>
   * Only items that are currently present are removed, others are ignored.
   * Removing items also results in removing all inventory items related
   * to given items. Also, their privileges on users or authorities are also
   * removed (the latter ones may be retained if they are present on something else).
   *
   * @param itemRefs
   * @see #addItems(java.lang.Iterable)
   */
  public void removeItems(Iterable<? extends IjsItemRef> itemRefs) {
    // Grouped by schema id, so each cache gets one removal call. A schema id not seen before still
    // gets a cache created.
    Map<String, Set<IjsItemRef>> clusters = clusterizeItemRefs(itemRefs);
    for (Map.Entry<String, Set<IjsItemRef>> cluster : clusters.entrySet()) {
      SingleSchemaCache ssc = getSingleSchemaCache(cluster.getKey());
      ssc.removeItems(cluster.getValue());
    }
  }

  /**
   * Adds a listener watching only specific items.
   *
   * @param l item change listener
   * @param filter filter of items to watch for, must not be modified afterwards
   * @see #addItemChangeListener(com.beldetia.ijc.commons.schemamodel.api.IjsItemChangeListener)
   */
  public void addItemChangeListener(IjsItemChangeListener l, IjsItemsFilter filter) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  /**
   * Adds a listener watching all items.
   *
   * @param l item change listener
   * @see #addItemChangeListener(com.beldetia.ijc.commons.schemamodel.api.IjsItemChangeListener, com.beldetia.ijc.commons.schemamodel.api.IjsItemsFilter)
   */
  public void addItemChangeListener(IjsItemChangeListener l) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  /*------------------------ USERS ----------------------*/

  /**
   * Looks for given user, returns absent result if cannot be found.
   *
   * @param ref some user reference
   * @return either user or absent 'Optional'
   */
  public Optional<IjsUser> findUser(IjsUserRef ref) {
    // User refs hold their schema as an item ref, so the schema id is read through it.
    SingleSchemaCache ssc = getSingleSchemaCache(ref.getSchemaRef().getSchemaId());
    return Optional.fromNullable(ssc.getUser(ref));
  }

  /**
   * Returns users matching given filter.
   *
   * @param filter users filter
   * @return set of users according to filter
   * @see IjsUsersFilter
   */
  public Iterable<? extends IjsUser> findUsers(final IjsUsersFilter filter) {
    Iterable<? extends IjsUser> users;
    // Same narrowing as in findItems: only the named schema is scanned.
    if (filter instanceof IjsUsersFilter.SingleSchemaFilter) {
      // we could avoid a few allocations, but we'll keep code simple
      String schemaId = ((IjsUsersFilter.SingleSchemaFilter) filter).getSchemaId();
      SingleSchemaCache ssc = getSingleSchemaCache(schemaId);
      Iterable<? extends IjsUser> users0 = ssc.getUsers();
      users = Iterables.filter(users0, IjsUsersFilter.predicate(filter));
    } else {
      Set<? extends SingleSchemaCache> all = getAllSchemaCaches();
      ImmutableSet.Builder<Iterable<? extends IjsUser>> b = ImmutableSet.builder();
      for (SingleSchemaCache ssc : all)
        b.add(ssc.getUsers());
      Iterable<? extends IjsUser> users0 = Iterables.concat(b.build());
      users = Iterables.filter(users0, IjsUsersFilter.predicate(filter));
    }
    // Copied so the filter is evaluated now and the result is a snapshot.
    return ImmutableSet.copyOf(users);
  }

  /**
   * Adds a collection of new users to the model.
   *
   * <p>
   * Users can be of all schemas present and new schemas are allowed.
   * If some of the users already exist, they are completely replaced by the
   * values supplied here.
   *
   * @param users users to add
   * @see #removeUsers(java.lang.Iterable)
   */
  public void addUsers(Iterable<? extends IjsUser> users) {
    // One setUsers call per schema; see the note on clusterizeUsers about duplicates within the
    // batch.
    Map<String, Set<IjsUser>> clusters = clusterizeUsers(users);
    for (Map.Entry<String, Set<IjsUser>> cluster : clusters.entrySet()) {
      SingleSchemaCache ssc = getSingleSchemaCache(cluster.getKey());
      ssc.setUsers(cluster.getValue());
    }
  }

  /**
   * Removes a collection of users from the model.
   *
   * <p>
   * Only users that are currently present are removed, others are ignored.
   * Removing users also results in removing all privileges on inventory items
   * related to the respective users.
   *
   * @param userRefs
   * @see #addUsers(java.lang.Iterable)
   */
  public void removeUsers(Iterable<? extends IjsUserRef> userRefs) {
    Map<String, Set<IjsUserRef>> clusters = clusterizeUserRefs(userRefs);
    for (Map.Entry<String, Set<IjsUserRef>> cluster : clusters.entrySet()) {
      SingleSchemaCache ssc = getSingleSchemaCache(cluster.getKey());
      ssc.removeUsers(cluster.getValue());
    }
  }

  /*------------------------ AUTHORITIES ----------------------*/

  /**
   * Looks for given authority, returns absent result if cannot be found.
   *
   * @param ref some authority reference
   * @return either authority or absent 'Optional'
   */
  public Optional<IjsAuthority> findAuthority(IjsAuthorityRef ref) {
    // Authorities are not split by schema. The one shared cache is created on first use.
    return Optional.fromNullable(getAuthoritiesCache().getAuthority(ref));
  }

  /**
   * Returns all authorities.
   *
   * @return all authorities currently available
   */
  public Iterable<? extends IjsAuthority> findAuthorities() {
    // Copied so the result is a snapshot of what the cache returned at this moment.
    return ImmutableSet.copyOf(getAuthoritiesCache().getAuthorities());
  }

  /**
   * Adds a collection of new authorities to the model.
   *
   * <p>
   * If some of the authorities already exist, they are completely replaced by
   * the values supplied here.
   *
   * @param authorities authorities to add
   * @see #removeAuthorities(java.lang.Iterable)
   */
  public void addAuthorities(Iterable<? extends IjsAuthority> authorities) {
    getAuthoritiesCache().setAuthorities(authorities);
  }

  /**
   * Removes a collection of authorities from the model.
   *
   * <p>
   * Only authorities that are currently present are removed, others are ignored.
   * Removing authorities also results in removing all privileges on either
   * items, inventory items or users related to the respective authorities.
   *
   * @param authorities
   * @see #addAuthorities(java.lang.Iterable)
   */
  public void removeAuthorities(Iterable<? extends IjsAuthorityRef> authorities) {
    getAuthoritiesCache().removeAuthorities(authorities);
  }

  /**
   * Adds listener watching all authorities.
   *
   * @param l authority change listener
   */
  public void addAuthorityChangeListener(IjsAuthorityChangeListener l) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  /**
   * Removes listener watching all authorities.
   *
   * @param l authority change listener
   */
  public void removeAuthorityChangeListener(IjsAuthorityChangeListener l) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  /*------------------------ INVENTORY ITEMS ----------------------*/

  /**
   * Looks for given inventory item, returns absent result if cannot be found.
   *
   * @param ref some inventory item reference
   * @return either inventory item or absent 'Optional'
   */
  public Optional<IjsInventoryItem> findInventoryItem(IjsInventoryItemRef ref) {
    // Inventory refs carry their schema through their schema item.
    SingleSchemaCache ssc = getSingleSchemaCache(ref.getSchemaItem().getSchemaId());
    return Optional.fromNullable(ssc.getInventoryItem(ref));
  }

  /**
   * Returns inventory items matching given filter.
   *
   * @param filter inventory items filter
   * @return set of inventory items according to filter
   * @see IjsInventoryFilter
   */
  public Iterable<? extends IjsInventoryItem> findInventoryItems(final IjsInventoryFilter filter) {
    Iterable<? extends IjsInventoryItem> items;
    // Same narrowing as in findItems: only the named schema is scanned.
    if (filter instanceof IjsInventoryFilter.SingleSchemaFilter) {
      // we could avoid a few allocations, but we'll keep code simple
      String schemaId = ((IjsInventoryFilter.SingleSchemaFilter) filter).getSchemaId();
      SingleSchemaCache ssc = getSingleSchemaCache(schemaId);
      Iterable<? extends IjsInventoryItem> items0 = ssc.getInventoryItems();
      items = Iterables.filter(items0, IjsInventoryFilter.predicate(filter));
    } else {
      Set<? extends SingleSchemaCache> all = getAllSchemaCaches();
      ImmutableSet.Builder<Iterable<? extends IjsInventoryItem>> b = ImmutableSet.builder();
      for (SingleSchemaCache ssc : all)
        b.add(ssc.getInventoryItems());
      Iterable<? extends IjsInventoryItem> items0 = Iterables.concat(b.build());
      items = Iterables.filter(items0, IjsInventoryFilter.predicate(filter));
    }
    return ImmutableSet.copyOf(items);
  }

  /**
   * Adds a collection of new inventory items to the model.
   *
   * <p>
   * Inventory items can be of all schemas present and new schemas are allowed.
   * If some of the items already exist, they are completely replaced by the
   * values supplied here.
   *
   * @param items items to add
   * @see #removeInventoryItems(java.lang.Iterable)
   */
  public void addInventoryItems(Iterable<? extends IjsInventoryItem> items) {
    // One setInventoryItems call per schema. Equal inventory items in the batch collapse and the
    // first one wins.
    Map<String, Set<IjsInventoryItem>> clusters = clusterizeInventoryItems(items);
    for (Map.Entry<String, Set<IjsInventoryItem>> cluster : clusters.entrySet()) {
      SingleSchemaCache ssc = getSingleSchemaCache(cluster.getKey());
      ssc.setInventoryItems(cluster.getValue());
    }
  }

  /**
   * Removes a collection of inventory items from the model.
   *
   * <p>
   * Only inventory items that are currently present are removed, others
   * are ignored. Removing inventory items also results in removing all
   * privileges on them.
   *
   * @param itemRefs
   * @see #addInventoryItems(java.lang.Iterable)
   */
  public void removeInventoryItems(Iterable<? extends IjsInventoryItemRef> itemRefs) {
    Map<String, Set<IjsInventoryItemRef>> clusters = clusterizeInventoryItemRefs(itemRefs);
    for (Map.Entry<String, Set<IjsInventoryItemRef>> cluster : clusters.entrySet()) {
      SingleSchemaCache ssc = getSingleSchemaCache(cluster.getKey());
      ssc.removeInventoryItems(cluster.getValue());
    }
  }

  /**
   * Whether the caches of all schemas are present.
   *
   * <p>
   * Once all schema caches have been loaded, the attribute turns
   * true and stays like that until the object is dropped.
   */
  @GuardedBy("modelLock")
  private boolean allSchemaCachesPresent = false;
  /**
   * Lazy cache of all schemas.
   */
  @GuardedBy("modelLock")
  private final Map<String, SingleSchemaCache> caches = Maps.newHashMap();
  /**
   * Lazy cache of authorities, all authorities are kept in a single cache.
   */
  @GuardedBy("modelLock")
  private AuthoritiesCache authoritiesCache = null;
  /**
   * This lock is shared with the manager and handed to every cache created here. Per the warning
   * above, take it before any cache lock.
   */
  private final ReentrantReadWriteLock modelLock;
  private final ReentrantReadWriteLock.ReadLock rl;
  private final ReentrantReadWriteLock.WriteLock wl;
  private final IjsItemsProvider itemsProvider;
  private final IjsItemPrivilegesProvider itemPrivilegesProvider;
  private final IjsInventoryProvider inventoryProvider;
  private final IjsUsersProvider usersProvider;
  private final IjsAuthoritiesProvider authoritiesProvider;

  /**
   * Providers are created once per model and shared by every cache it creates.
   */
  IjsModel(IjsManager manager) {
    this.modelLock = manager.modelLock();
    this.rl = modelLock.readLock();
    this.wl = modelLock.writeLock();
    this.itemsProvider = manager.getBackend().createItemsProvider();
    this.itemPrivilegesProvider = manager.getBackend().createItemPrivilegesProvider();
    this.inventoryProvider = manager.getBackend().createInventoryProvider();
    this.usersProvider = manager.getBackend().createUsersProvider();
    this.authoritiesProvider = manager.getBackend().createAuthoritiesProvider();
  }

  private Set<? extends SingleSchemaCache> getAllSchemaCaches() {
    rl.lock();
    try {
      // A read lock cannot be upgraded. Taking wl while still holding rl would block forever, so
      // the read lock is released first.
      if (!allSchemaCachesPresent) {
        rl.unlock();
        wl.lock();
        try {
          // Checked again because another thread may have loaded everything between the unlock and
          // the write lock.
          if (!allSchemaCachesPresent) {
            // If loading throws, the flag stays false and the next call retries. Caches created
            // before the failure stay in the map.
            Iterable<? extends String> ids = itemsProvider.loadSchemaIds();
            for (String id : ids)
              getSingleSchemaCache(id); // we could avoid a little locking penalty, but this will work
            // Never reset, so schema ids are loaded only until one load succeeds.
            allSchemaCachesPresent = true;
          }
        } finally {
          // Downgrade: the read lock is taken before the write lock is released, so no writer
          // slips in between. The outer finally releases this read lock.
          rl.lock();
          wl.unlock();
        }
      }
      // if everything's all right, we can create and use the set
      return ImmutableSet.copyOf(caches.values());
    } finally {
      rl.unlock();
    }
  }

  /**
   * Returns the cache for schemaId, creating and registering it under the write lock if absent.
   */
  private SingleSchemaCache getSingleSchemaCache(String schemaId) {
    rl.lock();
    try {
      SingleSchemaCache ssc = caches.get(schemaId);
      if (ssc == null) {
        rl.unlock();
        wl.lock();
        try {
          // Re-read because another thread may have created the cache in the gap. Without this, a
          // second put would replace a cache someone already holds.
          ssc = caches.get(schemaId);
          if (ssc == null) {
            ssc = new SingleSchemaCache(
                    schemaId, itemsProvider, itemPrivilegesProvider,
                    inventoryProvider, usersProvider, modelLock);
            caches.put(schemaId, ssc);
          }
        } finally {
          // Same downgrade as in getAllSchemaCaches, keeping a read lock held for the outer
          // finally.
          rl.lock();
          wl.unlock();
        }
      }
      return ssc;
    } finally {
      rl.unlock();
    }
  }

  /**
   * Groups by schema id. Equal items collapse in the HashSet, and the first one given is kept.
   */
  private Map<String, Set<IjsItem>> clusterizeItems(Iterable<? extends IjsItem> items) {
    Map<String, Set<IjsItem>> clusters = Maps.newHashMap();
    for (IjsItem i : items) {
      Set<IjsItem> cluster = clusters.get(i.getSchemaId());
      if (cluster == null) {
        cluster = Sets.newHashSet();
        clusters.put(i.getSchemaId(), cluster);
      }
      cluster.add(i);
    }
    return clusters;
  }

  /**
   * Groups refs by schema id; duplicate refs collapse.
   */
  private Map<String, Set<IjsItemRef>> clusterizeItemRefs(Iterable<? extends IjsItemRef> itemRefs) {
    Map<String, Set<IjsItemRef>> clusters = Maps.newHashMap();
    for (IjsItemRef r : itemRefs) {
      Set<IjsItemRef> cluster = clusters.get(r.getSchemaId());
      if (cluster == null) {
        cluster = Sets.newHashSet();
        clusters.put(r.getSchemaId(), cluster);
      }
      cluster.add(r);
    }
    return clusters;
  }

  /**
   * Users are equal by schema and username only. A second entry with the same name in one batch is
   * dropped, and the first one's login time wins.
   */
  private Map<String, Set<IjsUser>> clusterizeUsers(Iterable<? extends IjsUser> users) {
    Map<String, Set<IjsUser>> clusters = Maps.newHashMap();
    for (IjsUser u : users) {
      Set<IjsUser> cluster = clusters.get(u.getSchemaRef().getSchemaId());
      if (cluster == null) {
        cluster = Sets.newHashSet();
        clusters.put(u.getSchemaRef().getSchemaId(), cluster);
      }
      cluster.add(u);
    }
    return clusters;
  }

  private Map<String, Set<IjsUserRef>> clusterizeUserRefs(Iterable<? extends IjsUserRef> userRefs) {
    Map<String, Set<IjsUserRef>> clusters = Maps.newHashMap();
    for (IjsUserRef r : userRefs) {
      Set<IjsUserRef> cluster = clusters.get(r.getSchemaRef().getSchemaId());
      if (cluster == null) {
        cluster = Sets.newHashSet();
        clusters.put(r.getSchemaRef().getSchemaId(), cluster);
      }
      cluster.add(r);
    }
    return clusters;
  }

  /**
   * Grouped by the schema id of each inventory item's schema item.
   */
  private Map<String, Set<IjsInventoryItem>> clusterizeInventoryItems(Iterable<? extends IjsInventoryItem> items) {
    Map<String, Set<IjsInventoryItem>> clusters = Maps.newHashMap();
    for (IjsInventoryItem i : items) {
      Set<IjsInventoryItem> cluster = clusters.get(i.getSchemaItem().getSchemaId());
      if (cluster == null) {
        cluster = Sets.newHashSet();
        clusters.put(i.getSchemaItem().getSchemaId(), cluster);
      }
      cluster.add(i);
    }
    return clusters;
  }

  private Map<String, Set<IjsInventoryItemRef>> clusterizeInventoryItemRefs(Iterable<? extends IjsInventoryItemRef> itemRefs) {
    Map<String, Set<IjsInventoryItemRef>> clusters = Maps.newHashMap();
    for (IjsInventoryItemRef r : itemRefs) {
      Set<IjsInventoryItemRef> cluster = clusters.get(r.getSchemaItem().getSchemaId());
      if (cluster == null) {
        cluster = Sets.newHashSet();
        clusters.put(r.getSchemaItem().getSchemaId(), cluster);
      }
      cluster.add(r);
    }
    return clusters;
  }

  /**
   * Same lazy double-checked creation as getSingleSchemaCache. The cache receives the model lock.
   */
  private AuthoritiesCache getAuthoritiesCache() {
    rl.lock();
    try {
      if (authoritiesCache == null) {
        rl.unlock();
        wl.lock();
        try {
          if (authoritiesCache == null) {
            authoritiesCache = new AuthoritiesCache(authoritiesProvider, modelLock);
          }
        } finally {
          rl.lock();
          wl.unlock();
        }
      }
      return authoritiesCache;
    } finally {
      rl.unlock();
    }
  }
}
