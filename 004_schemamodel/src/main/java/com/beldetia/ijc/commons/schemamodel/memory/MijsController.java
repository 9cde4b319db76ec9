/*
 * Storage controller for the in-memory backend: initialisation reports success and creation does
 * nothing, while destruction wipes the maps of the four providers it holds.
 */
package com.beldetia.ijc.commons.schemamodel.memory;

import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageController;

import java.util.concurrent.locks.ReentrantReadWriteLock;

final class MijsController implements IjsStorageController {

    MijsController(ReentrantReadWriteLock lock, MijsItemsProvider ip, MijsItemPrivilegesProvider pp, MijsUsersProvider up, MijsAuthoritiesProvider ap) {
        this.lock = lock;
        this.ip = ip;
        this.pp = pp;
        this.up = up;
        this.ap = ap;
    }

    @Override
    public boolean initStorage() {
        return true;
    }

    @Override
    public void createStorage() {
    }

    @Override
    public void destroyStorage() {
        // The outer write lock keeps readers out across all four resets, so none sees a partly
        // cleared store; each reset takes the same write lock again, which the reentrant lock
        // permits for the thread already holding it.
        lock.writeLock().lock();
        try {
            ip.reset();
            pp.reset();
            up.reset();
            ap.reset();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private final ReentrantReadWriteLock lock;
    private final MijsItemsProvider ip;
    private final MijsItemPrivilegesProvider pp;
    private final MijsUsersProvider up;
    private final MijsAuthoritiesProvider ap;
}
