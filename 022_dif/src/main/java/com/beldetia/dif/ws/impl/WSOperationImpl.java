/*
 * Finds an operation handler among those in the default lookup by its class name.
 */
package com.beldetia.dif.ws.impl;

import com.beldetia.dif.ws.api.WSOperationHandler;

import org.openide.util.Lookup;

/**
 * Operations of web service entities.
 */
public final class WSOperationImpl {

    private WSOperationImpl() {
    }

    /** The registered operation handler of the class name, or null when none is registered. */
    public static WSOperationHandler findOperationHandler(String handlerClass) {
        for (WSOperationHandler h : Lookup.getDefault().lookupAll(WSOperationHandler.class)) {
            // Compares the runtime class name exactly, so a subclass of the named class doesn't
            // match; the first match in lookup order wins.
            if (h.getClass().getName().equals(handlerClass)) {
                return h;
            }
        }
        return null;
    }
}
