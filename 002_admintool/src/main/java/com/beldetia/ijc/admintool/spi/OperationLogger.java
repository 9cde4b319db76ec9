package com.beldetia.ijc.admintool.spi;

import com.beldetia.ijc.admintool.api.Observer;
import com.google.common.base.Preconditions;

/**
 * A wrapper class around the {@link Observer} class. The method in this class can only be called from within
 * the {@link Operation#execute(com.beldetia.ijc.admintool.spi.OperationLogger)} method.
 */
public final class OperationLogger {

    private final Observer observer;
    private final boolean verbose;
    
    /**
     * Logs a simple message.
     * @param message the message to log
     * @throws NullPointerException if {@code message} is {@code null}.
     */
    public void log(String message) {
        // A null message is rejected before the observer sees it.
        Preconditions.checkNotNull(message, "message");
        observer.log(message);
    }
    
    /**
     * Logs a debug message. Will log this message only if we are run in a verbose mode.
     * @param message the message to log
     * @throws NullPointerException if {@code message} is {@code null}.
     */
    public void debug(String message) {
        Preconditions.checkNotNull(message, "message");
        // Debug output is dropped unless verbose. A null message still fails even when verbose is
        // off.
        if (verbose) {
            observer.log(message);
        }
    }

    /**
     * Logs assessed progress of the operation.
     * @param message the progress message
     * @param units the progress of the work, <i>units <= totalUnits</i>
     * @param totalUnits the total units needed to pass until a task is complete
     */
    public void progress(String message, int units, int totalUnits) {
        // units above totalUnits throws IllegalArgumentException, so 5/5 passes and 6/5 fails.
        // Negative values and a zero total are not checked.
        Preconditions.checkArgument(units <= totalUnits, 
                "units > totalUnits: units = " + units + ", totalUnits = " + totalUnits);
        observer.progress(message, units, totalUnits);
    }

    /**
     * Logs that progress instead of assessed progress of the operation
     * @param message the progress message
     */
    public void progress(String message) {
        // No null check here. The command-line observer treats a null or empty message as absent.
        observer.progress(message);
    }
    
    //package private, so that noone can instantiate this but the Admin API
    OperationLogger(Observer observer, boolean verbose) {
        // A null observer fails here, so every later call can use observer without a check.
        this.observer = Preconditions.checkNotNull(observer, "observer");
        this.verbose = verbose;
    }
    
}
