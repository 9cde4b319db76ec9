/*
 * One callback per kind of row change, each given a DFEntityDataEvent.
 */
package com.im.df.api.support;

import java.util.EventListener;

public interface DFEntityDataListener extends EventListener {

    void rowsAdded(DFEntityDataEvent event);

    void rowsUpdated(DFEntityDataEvent event);

    void rowsDeleted(DFEntityDataEvent event);
}
