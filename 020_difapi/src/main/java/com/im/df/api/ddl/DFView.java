/*
 * User view of a data tree with its stored configuration and an undo manager for its edits.
 */
package com.im.df.api.ddl;

import com.im.df.api.support.DFUndoManager;

/**
 * A form or grid view over a data tree.
 */
public interface DFView extends DFUserItem {

    DFDataTree getDataTree();

    DFViewContent getItemContent();

    DFUndoManager getUndoManager();

    @Override
    DFItem.Handle<DFView> getHandle();
}
