/*
 * Base contract of every framework item: identity, name and description, type, validity,
 * capabilities and property change listeners. Handle gives a serializable reference that resolves
 * back to the item. The name has one setter with a writable environment and one without.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * An item of the data framework: schema, entity, field, relationship, data tree, view, list...
 */
public interface DFItem {

    String getId();

    String getName();

    void setName(String name);

    void setName(String name, DFEnvironmentRW env);

    String getDescription();

    void setDescription(String description, DFEnvironmentRW env);

    String getType();

    boolean isValid();

    Handle<? extends DFItem> getHandle();

    /**
     * Callers look up capabilities in this list to decide what an item can do, as the create and
     * is helpers do through DIFUtilities.findCapability.
     */
    List<DFCapability> getCapabilities();

    void addCapability(DFCapability cap);

    boolean isPropertyEditable(String propertyName);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Serializable reference to an item.
     */
    interface Handle<T extends DFItem> {

        Object getId();

        T getInstance();
    }
}
