package com.im.df.api.capabilities;

/**
 * The field holds url values.
 */
public interface DFFieldURLCapability extends DFFieldDataTypeCapability {
}
