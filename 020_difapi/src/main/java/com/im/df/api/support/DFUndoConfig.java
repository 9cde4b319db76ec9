/*
 * Pairs the undo manager that records a change with the name for it.
 */
package com.im.df.api.support;

/**
 * How a change is recorded for undo.
 */
public interface DFUndoConfig {

    DFUndoManager getUndoManager();

    String getPresentationName();
}
