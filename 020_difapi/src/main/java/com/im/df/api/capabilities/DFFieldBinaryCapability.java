package com.im.df.api.capabilities;

/**
 * The field holds binary values.
 */
public interface DFFieldBinaryCapability extends DFFieldDataTypeCapability {
}
