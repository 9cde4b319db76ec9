package com.im.df.api.capabilities;

/**
 * The field holds date values.
 */
public interface DFFieldDateCapability extends DFFieldDataTypeCapability {
}
