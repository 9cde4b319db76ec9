/*
 * One recorded change that can be undone and redone in a read-only environment, labelled by its
 * presentation name.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;

public interface DFUndoableEdit {

    void undo(DFEnvironmentRO env) throws DFUndoRedoException;

    void redo(DFEnvironmentRO env) throws DFUndoRedoException;

    String getPresentationName();
}
