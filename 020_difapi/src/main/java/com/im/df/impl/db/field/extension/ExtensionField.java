/*
 * Finds the registered handler whose exact runtime class name equals the configured name, scanning
 * the default lookup's instances in order; an instance of a subclass has its own name and does not
 * match.
 */
package com.im.df.impl.db.field.extension;

import org.openide.util.Lookup;

/**
 * Extension fields: custom fields whose values come from a registered {@link ExtensionFieldHandler}.
 */
public final class ExtensionField {

    private ExtensionField() {
    }

    /** The registered handler of the class name, or null when none is registered. */
    public static ExtensionFieldHandler findExtensionFieldHandler(String handlerClass) {
        for (ExtensionFieldHandler h : Lookup.getDefault().lookupAll(ExtensionFieldHandler.class)) {
            if (h.getClass().getName().equals(handlerClass)) {
                return h;
            }
        }
        return null;
    }
}
