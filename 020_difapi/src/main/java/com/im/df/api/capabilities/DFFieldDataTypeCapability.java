package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Tells the kind of values a field holds; see the sub-interfaces.
 */
public interface DFFieldDataTypeCapability extends DFCapability {
}
