/*
 * Checked exception, so callers that create a platform must handle or declare it; the two-argument
 * form keeps the underlying cause.
 */
package com.im.commons.db;

/**
 * A database platform could not be created for a data source.
 */
public class InitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
