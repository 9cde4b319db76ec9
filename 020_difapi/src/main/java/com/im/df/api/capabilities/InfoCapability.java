package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * The item is described by an info record of the server.
 */
public interface InfoCapability extends DFCapability {
}
