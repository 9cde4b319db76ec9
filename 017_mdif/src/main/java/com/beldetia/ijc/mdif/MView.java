/*
 * A view item over a data tree that acts as its own content and its own undo manager. Its type is
 * not stored but worked out from the configuration string: form view when the configuration
 * contains "<scenesettings", grid view otherwise. createView builds the view and registers it in
 * the MDataTree's list of views. The undo side keeps no edits and reports that there is nothing to
 * undo or redo.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFViewContent;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUndoRedoException;
import com.im.df.api.support.DFUndoableEdit;

import javax.swing.event.ChangeListener;

public class MView extends SharedMItem implements DFView, DFViewContent, DFUndoManager  {

    private final DFDataTree dataTree;
    private String configuration;


    public MView(DFDataTree dataTree, String id) {
        super(id, DFSharing.SHARED, "admin");
        this.dataTree = dataTree;
        // getType is overridden below, so this stored type is not what getType returns.
        setType("MView");
    }

    //<editor-fold defaultstate="collapsed" desc="--- DFItem ---">

    public DFViewContent getItemContent() {
        return this;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="--- DFViewContent ---">
    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    /**
     * The environment is ignored and no change event fires; the new value only affects later
     * getType calls.
     */
    public void setConfiguration(String configuration, DFEnvironmentRW env) {
        this.configuration = configuration;
    }

    public String getConfiguration() {
        return configuration;
    }


    //</editor-fold >

    //<editor-fold defaultstate="collapsed" desc="--- getters/setters ---">

    @Override
    public DFItem.Handle<DFView> getHandle() {
        // The unchecked cast relies on the base class's handle being one for a DFView.
        return (DFItem.Handle<DFView>) super.getHandle();
    }

    @Override
    public String getType() {
        // A null or empty configuration falls to the grid type; one holding "<scenesettings ...>"
        // anywhere gives the form type.
        if (configuration != null && configuration.contains("<scenesettings")) {
            return "IJC_Default_Implementation_v1_FormView";
        } else {
            return "IJC_Default_Implementation_v1_GridView";
        }
    }

    //</editor-fold >

    //<editor-fold defaultstate="collapsed" desc="--- STATIC ---">
    public static MView createView(DFDataTree dataTree, String id) {
        // A null tree fails here with NullPointerException before anything is built; the id is not
        // checked, and the tree must be an MDataTree for the registration cast.
        Preconditions.checkNotNull(dataTree, "dataTree");
        MView view = new MView(dataTree, id);
        ((MDataTree)dataTree).getMViews().add(view);
        return view;
    }
    //</editor-fold>

    public DFUndoManager getUndoManager() {
        // Returns this object, so every undo call below is handled by the view itself.
        return this;
    }

    public void undo(DFEnvironmentRO env) throws DFUndoRedoException {
    }

    /**
     * Always false, matching undo and redo doing nothing and addUndoableEdit keeping nothing.
     */
    public boolean canUndo() {
        return false;
    }

    public void redo(DFEnvironmentRO env) throws DFUndoRedoException {
    }

    public boolean canRedo() {
        return false;
    }

    public String getUndoPresentationName() {
        return null;
    }

    public void discardAllEdits() {
    }

    public void startComplexUndo(String presentationName, DFLockable lockable, DFLock lock) {
    }

    public void stopComplexUndo(DFLockable lockable) {
    }

    public void addUndoableEdit(DFUndoableEdit edit) {
    }

    public String getRedoPresentationName() {
        return null;
    }

    /**
     * Listeners are not stored, so no change notifications are ever sent.
     */
    public void addChangeListener(ChangeListener listener) {
    }

    public void removeChangeListener(ChangeListener listener) {
    }


}
