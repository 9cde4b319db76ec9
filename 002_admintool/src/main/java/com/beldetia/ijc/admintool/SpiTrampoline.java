/*
 * Holds one process-wide SpiTrampoline that an implementation installs with register and callers
 * fetch with get. Its two abstract methods run an Operation while reporting to an Observer, and
 * render the operation's command-line arguments. Both static methods synchronize on the class.
 */
package com.beldetia.ijc.admintool;

import com.beldetia.ijc.admintool.api.Observer;
import com.beldetia.ijc.admintool.spi.Operation;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SpiTrampoline {

    private static final Logger LOG = LoggerFactory.getLogger(SpiTrampoline.class.
	    getName());
    
    private static SpiTrampoline spi = null;

    public static synchronized SpiTrampoline get() {
	try {
	    // Loading Operation with initialization forced makes any registration done during that
	    // class's static initialization happen before spi is checked.
	    Class.forName(Operation.class.getName(), true,
		    SpiTrampoline.class.getClassLoader());
	} catch (ClassNotFoundException ex) {
	    LOG.info(null, ex); // <- should not happen
	}
	Preconditions.checkState(
		spi != null,
		"No SpiTrampoline implementation found!");

	return spi;
    }

    public static synchronized void register(SpiTrampoline spi) {
	Preconditions.checkNotNull(spi, "spi");
	SpiTrampoline.spi = spi;
    }
    
    protected SpiTrampoline() {
    }

    public abstract <R> R executeOperation(Operation<R> operation,
	    Observer observer, boolean verbose);

    public abstract String renderCommandLine(Operation<?> operation);
}
