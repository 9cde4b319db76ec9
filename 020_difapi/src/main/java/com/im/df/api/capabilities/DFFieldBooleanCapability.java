package com.im.df.api.capabilities;

/**
 * The field holds boolean values.
 */
public interface DFFieldBooleanCapability extends DFFieldDataTypeCapability {
}
