/*
 * A checked exception for undo and redo; the two-argument constructor keeps the cause.
 */
package com.im.df.api.support;

public class DFUndoRedoException extends Exception {

    public DFUndoRedoException(String message) {
        super(message);
    }

    public DFUndoRedoException(String message, Throwable cause) {
        super(message, cause);
    }
}
