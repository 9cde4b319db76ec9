/*
 * Collects the scriptHook elements under scriptHooks into a map from scriptableID to script, and
 * takes the one hook without a scriptableID as the default script. The result is a read-only map
 * entry whose key is that map and whose value is the default script, or null when there is none.
 * When scriptHooks is missing, the entry has an empty map and a null value.
 */
package com.beldetia.ijc.form.readers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Element;

public final class ScriptHookReader {

    ScriptHookReader() {
    }

    /**
     * Duplicate scriptableIDs are not detected here: Guava's ImmutableMap.Builder rejects them
     * with IllegalArgumentException only when build runs inside getKey, and each getKey call
     * builds a new map.
     */
    Map.Entry<Map<String, String>, String> read(final Element element) {
        final ImmutableMap.Builder<String, String> hooks = new ImmutableMap.Builder<String, String>();

        final Element scriptHooksEl = element.element("scriptHooks");
        if (scriptHooksEl == null) {
            return new Map.Entry<Map<String, String>, String>() {
                public Map<String, String> getKey() {
                    return hooks.build();
                }

                public String getValue() {
                    return null;
                }

                public String setValue(String value) {
                    throw new IllegalStateException("cannot be called");
                }
            };
        }

        final List<Element> scriptHooks = scriptHooksEl.elements("scriptHook");
        // Works as a mutable holder that the anonymous entry below can read, since the local
        // variable itself must stay effectively final.
        final AtomicReference<String> defaultScript = new AtomicReference<String>();

        for (final Element scriptHook : scriptHooks) {
            // Every scriptHook needs a script attribute; without it, attribute returns null and
            // this throws NullPointerException.
            final String script = scriptHook.attribute("script").getStringValue();
            final String scriptableId = scriptHook.attributeValue("scriptableID");
            if (scriptableId == null) {
                // A second hook without a scriptableID throws IllegalStateException, so each view
                // has at most one default script.
                Preconditions.checkState(defaultScript.get() == null, "there should be only one default script per view");
                defaultScript.set(script);
            } else {
                hooks.put(scriptableId, script);
            }
        }

        return new Map.Entry<Map<String, String>, String>() {
            public Map<String,String> getKey(){
                return hooks.build();
            }

            public String getValue() {
                return defaultScript.get();
            }

            public String setValue(String value) {
                throw new IllegalStateException("cannot be called");
            }
        };
    }

}
