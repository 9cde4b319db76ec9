/*
 * Undo and redo each take a read-only environment and may throw DFUndoRedoException. canUndo,
 * canRedo and the presentation names can be queried first. startComplexUndo and stopComplexUndo
 * both take a lockable, which pairs a stop with its start, and listeners use Swing's
 * ChangeListener type.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import javax.swing.event.ChangeListener;

public interface DFUndoManager {

    void undo(DFEnvironmentRO env) throws DFUndoRedoException;

    boolean canUndo();

    void redo(DFEnvironmentRO env) throws DFUndoRedoException;

    boolean canRedo();

    String getUndoPresentationName();

    String getRedoPresentationName();

    void discardAllEdits();

    void startComplexUndo(String presentationName, DFLockable lockable, DFLock lock);

    void stopComplexUndo(DFLockable lockable);

    void addUndoableEdit(DFUndoableEdit edit);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
