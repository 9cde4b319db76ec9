/*
 * Finds an entity handler in the default lookup whose runtime class name equals the configured one
 * exactly. The first in lookup order wins, and no match gives null.
 */
package com.beldetia.dif.ws.impl.entity;

import com.beldetia.dif.ws.api.entity.WSEntityHandler;

import org.openide.util.Lookup;

/**
 * Web service entities.
 */
public final class WSEntityImpl {

    private WSEntityImpl() {
    }

    /** The registered entity handler of the class name, or null when none is registered. */
    public static WSEntityHandler findEntityHandler(String handlerClass) {
        for (WSEntityHandler h : Lookup.getDefault().lookupAll(WSEntityHandler.class)) {
            if (h.getClass().getName().equals(handlerClass)) {
                return h;
            }
        }
        return null;
    }
}
