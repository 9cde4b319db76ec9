/*
 * A property change event that also tells listeners which operation environment made the change.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeEvent;

/**
 * Property change made by an operation, carrying that operation's environment.
 */
public class PropertyChangeEventWithEnv extends PropertyChangeEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the environment is not serialized and reads as null after deserialization.
     */
    private final transient DFEnvironmentRO environment;

    public PropertyChangeEventWithEnv(Object source, String propertyName, Object oldValue, Object newValue, DFEnvironmentRO environment) {
        super(source, propertyName, oldValue, newValue);
        this.environment = environment;
    }

    public DFEnvironmentRO getEnvironment() {
        return environment;
    }
}
