package com.beldetia.ijc.commons.schemamodel.api;

import java.util.Collection;

/**
 * Interface for listening and reacting to changes to schema items.
 */
public interface IjsItemChangeListener {

    /**
     * Event handler for a group of added items.
     * @param items a collection of added items
     */
    public void itemsAdded(Collection<? extends IjsItemRef> items);

    /**
     * Event handler for a group of removed items.
     * @param items a collection of removed items
     */
    public void itemsRemoved(Collection<? extends IjsItemRef> items);

    /**
     * Event handler for a group of changed items.
     * @param items a collection of changed items
     */
    public void itemsChanged(Collection<? extends IjsItemRef> items);
}
