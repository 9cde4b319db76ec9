/*
 * Unchecked exception for data request failures, carrying a message or a cause.
 */
package com.beldetia.ijc.commons.datarequest.api;

public final class DataRequestException extends RuntimeException {

    public DataRequestException(String msg) {
        super(msg);
    }

    public DataRequestException(Throwable cause) {
        super(cause);
    }

}
