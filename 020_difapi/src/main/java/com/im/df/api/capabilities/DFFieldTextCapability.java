package com.im.df.api.capabilities;

/**
 * The field holds text values.
 */
public interface DFFieldTextCapability extends DFFieldDataTypeCapability {
}
