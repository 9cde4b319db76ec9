/*
 * Adds to the read environment the lock that a modifying operation holds.
 */
package com.im.commons.progress;

/**
 * Environment of a modifying operation: its feedback and the lock it runs under.
 */
public interface DFEnvironmentRW extends DFEnvironmentRO {

    DFLock getLock();
}
