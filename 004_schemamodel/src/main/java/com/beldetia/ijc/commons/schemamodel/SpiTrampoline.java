/*
 * Holds a single globally registered implementation through which backend service contexts are
 * created. get and register are both synchronized on the class.
 */
package com.beldetia.ijc.commons.schemamodel;

import com.beldetia.ijc.commons.schemamodel.spi.IjsBackendServices;
import com.google.common.base.Preconditions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trampoline for SPI-like API methods.
 */
public abstract class SpiTrampoline {
    protected SpiTrampoline() {
    }

    public static synchronized SpiTrampoline get() {
        // initialize the Context class before looking up the registered implementation
        try {
            // Loads and initializes the Context class first, so any static initializer there runs
            // before spi is checked. If the class is missing, this is only logged.
            Class.forName(
                    IjsBackendServices.Context.class.getName(),
                    true,
                    SpiTrampoline.class.getClassLoader());
        }
        catch (ClassNotFoundException ex) {
            LOG.log(Level.INFO, null, ex);
        }

        // Throws IllegalStateException when nothing has been registered.
        Preconditions.checkState(spi != null, "No SpiTrampoline implementation found!");
        return spi;
    }

    public static synchronized void register(SpiTrampoline spi) {
        Preconditions.checkNotNull(spi, "spi");
        // A later registration replaces the earlier one.
        SpiTrampoline.spi = spi;
    }

    public abstract IjsBackendServices.Context newBackendServicesContext(
            String schemaId,
            String key,
            String value);

    private static final Logger LOG = Logger.getLogger(SpiTrampoline.class.getName());

    private static SpiTrampoline spi = null;

}
