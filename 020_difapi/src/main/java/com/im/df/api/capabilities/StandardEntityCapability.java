package com.im.df.api.capabilities;

/**
 * The entity is a plain database table.
 */
public interface StandardEntityCapability extends DBEntityCapability {
}
