/*
 * Grants one exclusive lock at a time over a single AtomicBoolean flag, plus a separate "locked
 * forever" switch that refuses every new lock. obtainLock flips the flag with compare-and-set and
 * returns a DifLock sharing that same flag object. Releasing the handle clears the flag and drops
 * its reference, and checkLock accepts a handle only while it still holds this instance's flag.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;

import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TODO - not ready with property change support
 *
 */
public final class MLockable implements DFLockable {

    /**
     * Stays valid until released. Releasing twice is harmless because the second call finds
     * internalLock already null.
     */
    private static final class DifLock implements DFLock {

        private final String reason;
        private AtomicBoolean internalLock; //valid while != null

        @Override
        public boolean isValid() {
            synchronized (this) {
                return internalLock != null && internalLock.get();
            }
        }

        @Override
        public void release() {
            synchronized (this) {
                if (internalLock != null) {
                    internalLock.set(false);
                    internalLock = null;
                }
            }
        }

        @Override
        public String getReason() {
            return reason;
        }

        private DifLock(String reason, AtomicBoolean lock) {
            Preconditions.checkNotNull(lock);
            this.reason = reason;
            this.internalLock = lock;
        }
    }

    @Override
    public DFLock obtainLock(final String reason) throws AlreadyLockedException {
        // Checked before the flag, so a forever-locked instance reports the forever case even when
        // the flag is free.
        if (lockedForever) {
            throw new AlreadyLockedException(this, reason, null, true);
        } else {
            // Only the caller that moves the flag from false to true gets a handle. A concurrent
            // second caller sees true and gets AlreadyLockedException.
            if (lock.compareAndSet(false, true)) {
                return new DifLock(reason, lock);
            } else {
                throw new AlreadyLockedException(this, reason, null);
            }
        }
    }

    @Override
    public boolean isLocked() {
        return lock.get();
    }
    private volatile boolean lockedForever;

    public void setLockedForever(boolean lockedForever) {
        this.lockedForever = lockedForever;
    }

    @Override
    public boolean isLockedForever() {
        return lockedForever;
    }

    @Override
    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
    }

    @Override
    public void removePropertyChangeListener(final PropertyChangeListener pcl) {
    }

    public void checkLock(final DFLock testedLock) {
        if (testedLock instanceof DifLock) {

            final DifLock testedDifLock = (DifLock) testedLock;
            synchronized (testedDifLock) {
                // Identity comparison: a released handle (null) or one from another MLockable
                // fails and falls through to the IllegalStateException.
                if (testedDifLock.internalLock == lock) {
                    return;
                }
            }
        }
        throw new IllegalStateException();
    }
    private final String id;

    public MLockable(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("id", id)
                .add("lock.isLocked", lock.get())
                .toString();
    }
    /**
     * Although declared last, this initializer runs before the constructor body, so lock is never
     * null in any method.
     */
    private final AtomicBoolean lock = new AtomicBoolean();
}
