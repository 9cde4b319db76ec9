/*
 * Reports a failed insert, update or delete; being unchecked, it passes through methods that do
 * not declare it.
 */
package com.im.df.api.support;

/**
 * Data could not be inserted, updated or deleted.
 */
public class DataModificationException extends RuntimeException {

    public DataModificationException(String message) {
        super(message);
    }

    public DataModificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
