package com.im.df.api.capabilities;

/**
 * The entity's rows come from an SQL query.
 */
public interface SqlEntityCapability extends DBEntityCapability {
}
