/*
 * Unchecked exception for a failed operation, carrying a message and, where given, the underlying
 * cause.
 */
package com.beldetia.ijc.admintool.spi;

/**
 * Failure of an operation; unchecked, as operations throw it from methods with no throws clause.
 */
public class OperationException extends RuntimeException {

    public OperationException(String message) {
        super(message);
    }

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
