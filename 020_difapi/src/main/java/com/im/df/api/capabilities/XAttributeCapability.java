/*
 * Capability holding free key-to-text attributes of an item. Writes and removals go through a
 * writable environment, while reading one key or the whole map needs none.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import java.util.Map;

/**
 * Free extra attributes (key to text) of an item.
 */
public interface XAttributeCapability extends DFCapability {

    void putXAttribute(String key, String value, DFEnvironmentRW env);

    String getXAttribute(String key);

    void clearXAttribute(String key, DFEnvironmentRW env);

    Map<String, String> getXAttributes();
}
