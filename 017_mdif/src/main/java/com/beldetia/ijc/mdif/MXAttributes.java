/*
 * Holds string extended attributes for an item in a hash map, with every read and write
 * synchronized on that map, and getXAttributes returns an immutable snapshot. The environment
 * arguments are accepted but not used.
 */
package com.beldetia.ijc.mdif;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.XAttributeCapability;

import java.util.Map;

final public class MXAttributes implements XAttributeCapability {

    /**
     * This map is also the lock for every access, so a put and a snapshot never overlap.
     */
    private final Map<String, String> xattrs = Maps.newHashMap();

    @Override
    public void putXAttribute(String key, String value, DFEnvironmentRW env) {
        synchronized(xattrs) {
            xattrs.put(key, value);
        }
    }

    public String getXAttribute(String key) {
        synchronized(xattrs) {
            return xattrs.get(key);
        }
    }

    public void clearXAttribute(String key, DFEnvironmentRW env) {
        synchronized(xattrs) {
            xattrs.remove(key);
        }
    }

    public Map<String, String> getXAttributes() {
        synchronized(xattrs) {
            // ImmutableMap.copyOf rejects null keys and values, so a null stored through
            // putXAttribute makes this throw NullPointerException.
            return ImmutableMap.copyOf(xattrs);
        }
    }

}
