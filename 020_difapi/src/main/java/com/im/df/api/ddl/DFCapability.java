package com.im.df.api.ddl;

/**
 * Marker of a capability an item offers (see {@link DFItem#getCapabilities()}).
 */
public interface DFCapability {
}
