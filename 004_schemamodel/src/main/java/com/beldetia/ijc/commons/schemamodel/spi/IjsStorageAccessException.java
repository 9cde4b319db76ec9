/*
 * Unchecked exception declared by the storage provider interfaces when storage access fails, so
 * callers need not catch it.
 */
package com.beldetia.ijc.commons.schemamodel.spi;

public class IjsStorageAccessException extends RuntimeException {

    public IjsStorageAccessException(String name) {
        super(name);
    }

    public IjsStorageAccessException(Throwable cause) {
        super(cause);
    }

    public IjsStorageAccessException(String name, Throwable cause) {
        super(name, cause);
    }
}
