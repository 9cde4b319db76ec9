/*
 * Gives read-only operations their feedback; DEV_NULL, a lambda over the single method, discards
 * it.
 */
package com.im.commons.progress;

/**
 * Environment of a reading operation: where its feedback goes.
 */
public interface DFEnvironmentRO {

    /** Environment whose feedback drops everything. */
    DFEnvironmentRO DEV_NULL = () -> DFFeedback.DEV_NULL;

    DFFeedback getFeedback();
}
