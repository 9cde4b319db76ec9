package com.im.df.api.capabilities;

/**
 * The field holds float values.
 */
public interface DFFieldFloatCapability extends DFFieldDataTypeCapability {
}
