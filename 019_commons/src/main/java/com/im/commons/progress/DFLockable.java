/*
 * Grants one lock at a time: obtainLock fails with AlreadyLockedException while the object is
 * locked or locked forever.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeListener;

/**
 * Something that can be locked for a modifying operation. Fires {@code "locked"} property
 * changes.
 */
public interface DFLockable {

    /**
     * Locks this object.
     *
     * @throws AlreadyLockedException when it is locked already, or forever
     */
    DFLock obtainLock(String reason) throws AlreadyLockedException;

    boolean isLocked();

    /**
     * When true, obtainLock always fails.
     */
    boolean isLockedForever();

    void addPropertyChangeListener(PropertyChangeListener pcl);

    void removePropertyChangeListener(PropertyChangeListener pcl);
}
