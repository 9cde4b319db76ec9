/*
 * Keeps one manager per storage key of URI, username and password, built from the first backend
 * services factory in the default lookup that accepts the connection context. Each manager opens
 * its storage's schema model lazily, or creates or destroys that storage, under a read-write lock
 * guarding a weak reference to the model. When the model is garbage collected, the reference's run
 * method removes the manager from the shared map, so a later forUri call builds a fresh manager.
 * The map is guarded by its own monitor, which run takes before a manager's read lock.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import com.beldetia.ijc.commons.schemamodel.SpiTrampoline;
import com.beldetia.ijc.commons.schemamodel.spi.IjsBackendServices;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageController;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.openide.util.Lookup;
import org.openide.util.Utilities;

public final class IjsManager {

    /**
     * Guarded by synchronizing on the map itself; entries are removed only by IjsModelRef.run
     * after a model is collected.
     */
    private static final Map<StorageId, IjsManager> MANAGERS = Maps.newHashMap();

    public static IjsManager forUri(final String uri)
            throws IllegalArgumentException {
        return forUri(uri, null, null);
    }

    /**
     * Null username and password are allowed and are part of the key, so the same URI with other
     * credentials gets a separate manager. IllegalArgumentException comes from StorageId for a
     * null or empty URI, or below when no factory handles the URI.
     */
    public static IjsManager forUri(final String uri, final String username,
            final String password) throws IllegalArgumentException {
        synchronized (MANAGERS) {
            final StorageId storageId = new StorageId(uri, username, password);
            IjsManager manager = MANAGERS.get(storageId);
            if (manager == null) {
                Collection<? extends IjsBackendServices.Factory> factories =
                        Lookup.getDefault().lookupAll(IjsBackendServices.Factory.class);

                final IjsBackendServices.Context ctx = SpiTrampoline.get()
                        .newBackendServicesContext(uri, username, password);

                // Factories are tried in lookup order and a null result means the factory declines
                // the context; the first non-null services win, and nothing is cached if all
                // decline.
                for (IjsBackendServices.Factory f : factories) {
                    final IjsBackendServices bs = f.createServices(ctx);

                    if (bs != null) {
                        manager = new IjsManager(storageId, bs);
                        MANAGERS.put(storageId, manager);
                        break;
                    }
                }

                if (manager == null) {
                    throw new IllegalArgumentException("No manager can handle URI: "
                            + uri);
                }
            }
            assert manager != null : "There always must be some manager";

            return manager;
        }
    }
    private final StorageId storageId;
    private final IjsBackendServices backend;
    private final ReentrantReadWriteLock modelLock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock rl = modelLock.readLock();
    private final ReentrantReadWriteLock.WriteLock wl = modelLock.writeLock();
    /**
     * Null means no model was opened or it was destroyed; a non-null reference whose referent is
     * cleared means the model was collected.
     */
    @GuardedBy("modelLock")
    private IjsModelRef modelRef = null;

    /**
     * Returns absent when the backend storage does not exist yet; it never creates storage, so it
     * retries the storage check on each call until a model is made.
     */
    public Optional<IjsModel> getSchemaModel() {
        // Could change if other thread switches during the first check so we
        // have to lock it right away.
        rl.lock();
        try {
            IjsModel model = modelRef == null ? null : modelRef.get();
            if (model == null) {
                // A read lock cannot be upgraded to a write lock, so it is released first; another
                // thread may store a model in that gap, hence the second check below.
                rl.unlock();
                wl.lock();
                try {
                    // Could have changed in the meantime
                    model = modelRef == null ? null : modelRef.get();
                    if (model == null) {
                        // initStorage returning true means the storage already exists; false
                        // leaves the model null and the result absent.
                        final IjsStorageController controller = backend.createStorageController();
                        // Model does not exist yet.
                        if (controller.initStorage()) { // Model storage exists.
                            model = new IjsModel(this);
                            modelRef = new IjsModelRef(storageId, model);
                        }
                    }
                } finally {
                    // Downgrade lock
                    rl.lock();
                    // Taking the read lock before releasing the write lock keeps writers out, so
                    // the model just stored is the one returned; the outer finally releases this
                    // read lock.
                    wl.unlock();
                }
            }
            return Optional.fromNullable(model);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Throws IllegalStateException if a model reference is held or the storage already exists;
     * otherwise creates the storage and wraps it in a new model.
     */
    public IjsModel createSchemaModel() {
        wl.lock();
        try {
            // The reference stays set after its model is collected, so this check also fails then
            // until destroySchemaModel clears it.
            Preconditions.checkState(modelRef == null, "Model already exists");

            final IjsStorageController controller = backend.createStorageController();

            Preconditions.checkState(!controller.initStorage(),
                    "Model storage has already been created");

            controller.createStorage();

            final IjsModel model = new IjsModel(this);
            modelRef = new IjsModelRef(storageId, model);
            return model;
        } finally {
            wl.unlock();
        }
    }

    /**
     * Can be called repeatedly: it drops any model reference and destroys the storage only when
     * initStorage reports that it exists.
     */
    public void destroySchemaModel() {
        wl.lock();
        try {
            if (modelRef != null) {
                modelRef = null;
            }

            final IjsStorageController controller = backend.createStorageController();
            if (controller.initStorage()) {
                controller.destroyStorage();
            }
        } finally {
            wl.unlock();
        }
    }

    /**
     * Shares the same lock with package code so it can coordinate with model creation and
     * destruction.
     */
    ReentrantReadWriteLock modelLock() {
        return modelLock;
    }

    IjsBackendServices getBackend() {
        return backend;
    }

    private IjsManager(final StorageId storageId, final IjsBackendServices backend) {
        Preconditions.checkNotNull(storageId, "storageId");
        Preconditions.checkNotNull(backend, "backend");
        this.storageId = storageId;
        this.backend = backend;
    }

    private static final class StorageId {

        private final String uri;
        private final String usr;
        private final String pwd;

        /**
         * Key for MANAGERS; the URI must be non-empty while the credentials may be null.
         */
        public StorageId(final String uri, final String usr, final String pwd) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(uri),
                    "Null or empty 'uri'");

            this.uri = uri;
            this.usr = usr;
            this.pwd = pwd;
        }

        public String getUri() {
            return uri;
        }

        public String getUsr() {
            return usr;
        }

        public String getPwd() {
            return pwd;
        }

        @Override
        public int hashCode() {
            // Should be enough for uniqueness. However, some hash collisions are possible.
            int hash = 7;
            // Nulls add 0, matching equals where two nulls are equal. With usr and pwd null and u
            // as the URI hash, this gives 1437653 + 3481u, wrapping on int overflow.
            hash = 59 * hash + (this.uri != null ? this.uri.hashCode() : 0);
            hash = 59 * hash + (this.usr != null ? this.usr.hashCode() : 0);
            hash = 59 * hash + (this.pwd != null ? this.pwd.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final StorageId other = (StorageId) obj;
            if ((this.uri == null) ? (other.uri != null) : !this.uri.equals(other.uri)) {
                return false;
            }
            if ((this.usr == null) ? (other.usr != null) : !this.usr.equals(other.usr)) {
                return false;
            }
            if ((this.pwd == null) ? (other.pwd != null) : !this.pwd.equals(other.pwd)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Allows reference to {@link IjsModel IjsModel} to not prevent garbage collection.
     */
    private static final class IjsModelRef extends WeakReference<IjsModel>
            implements Runnable {

        /**
         * Id of the storage whose model is referenced.
         */
        private final StorageId storageId;

        /**
         * The NetBeans active reference queue calls run once the model becomes weakly reachable
         * only.
         */
        public IjsModelRef(final StorageId storageId, final IjsModel model) {
            // Keeping our model alive is duty of method user. We are just
            // noticing he forgot about us or got lost among millions of other
            // objects.
            super(model, Utilities.activeReferenceQueue());
            this.storageId = storageId;
        }

        @Override
        public void run() {
            synchronized (MANAGERS) {
                final IjsManager manager = MANAGERS.get(storageId);
                if (manager != null) {
                    manager.rl.lock();
                    try {
                        // Evicts only if this is still the manager's current reference, so a stale
                        // reference from a destroyed or replaced model leaves a manager with a
                        // newer model in the map.
                        if (manager.modelRef == this) {
                            MANAGERS.remove(storageId);
                        }
                    } finally {
                        manager.rl.unlock();
                    }
                }
            }
        }
    }
}
