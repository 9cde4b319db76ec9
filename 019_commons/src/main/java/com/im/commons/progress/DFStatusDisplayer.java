/*
 * Returns the status displayer from the global lookup, falling back to one that logs each text at
 * INFO.
 */
package com.im.commons.progress;

import java.util.logging.Logger;
import org.openide.util.Lookup;

/**
 * Shows short status texts. The default is the one registered in the default lookup, or one that
 * logs the texts.
 */
public abstract class DFStatusDisplayer {

    private static final Logger LOG = Logger.getLogger(DFStatusDisplayer.class.getName());

    public static DFStatusDisplayer getDefault() {
        // Looked up on every call with nothing cached, so a displayer registered later is found
        // next time.
        DFStatusDisplayer d = Lookup.getDefault().lookup(DFStatusDisplayer.class);
        if (d == null) {
            d = new DFStatusDisplayer() {
                @Override
                public void setStatusText(String text) {
                    LOG.info(text);
                }
            };
        }
        return d;
    }

    public abstract void setStatusText(String text);
}
