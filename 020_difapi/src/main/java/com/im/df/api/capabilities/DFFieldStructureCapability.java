package com.im.df.api.capabilities;

/**
 * The field holds structure values.
 */
public interface DFFieldStructureCapability extends DFFieldDataTypeCapability {
}
