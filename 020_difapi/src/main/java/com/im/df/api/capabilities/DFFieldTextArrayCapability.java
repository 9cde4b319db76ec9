package com.im.df.api.capabilities;

/**
 * The field holds arrays of text values.
 */
public interface DFFieldTextArrayCapability extends DFFieldDataTypeCapability {
}
