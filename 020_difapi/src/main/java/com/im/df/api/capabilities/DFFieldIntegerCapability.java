package com.im.df.api.capabilities;

/**
 * The field holds integer values.
 */
public interface DFFieldIntegerCapability extends DFFieldDataTypeCapability {
}
