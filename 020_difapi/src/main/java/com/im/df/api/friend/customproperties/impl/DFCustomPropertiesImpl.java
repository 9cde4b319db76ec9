/*
 * Stores named custom properties in insertion order under the object's lock and tells listeners
 * about each change.
 */
package com.im.df.api.friend.customproperties.impl;

import com.im.df.api.ddl.DFCapability;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom properties (name to value) that an item carries, with change events per property.
 */
public class DFCustomPropertiesImpl implements DFCapability {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        Object old;
        synchronized (this) {
            // A null value removes the property instead of storing null. Either way, old holds the
            // previous value, or null if there was none.
            old = value == null ? properties.remove(name) : properties.put(name, value);
        }
        // Fired outside the lock, so listeners can call back in. PropertyChangeSupport skips the
        // event when the old and new values are equal and non-null.
        pcs.firePropertyChange(name, old, value);
    }

    public synchronized Map<String, Object> getProperties() {
        // Returns a snapshot copy, so the caller does not see later changes.
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
