package com.im.commons.progress;

/**
 * A lock obtained from a {@link DFLockable}.
 */
public interface DFLock {

    /** Whether the lock is still held. */
    boolean isValid();

    /** Gives the lock back; later calls do nothing. */
    void release();

    /** Why the lock was taken. */
    String getReason();
}
