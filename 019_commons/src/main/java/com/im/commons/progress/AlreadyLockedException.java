/*
 * Unchecked exception for a refused lock, whose message names the lockable and the reason and says
 * whether the refusal is permanent.
 */
package com.im.commons.progress;

/**
 * Thrown when a lock is asked for while the object is locked.
 */
public class AlreadyLockedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlreadyLockedException(DFLockable lockable, String reason, Throwable cause) {
        this(lockable, reason, cause, false);
    }

    /**
     * @param reason why the lock was asked for
     * @param lockedForever whether the object can never be locked
     */
    public AlreadyLockedException(DFLockable lockable, String reason, Throwable cause, boolean lockedForever) {
        // For example, lockable X with reason edit gives Already locked: X (edit); a null reason
        // adds nothing.
        super((lockedForever ? "Locked forever: " : "Already locked: ") + lockable + (reason == null ? "" : " (" + reason + ")"), cause);
    }
}
