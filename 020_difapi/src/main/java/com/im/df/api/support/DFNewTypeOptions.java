/*
 * isValid and getErrorMessage report whether the current settings allow creation, and property
 * change listeners observe changes to those settings.
 */
package com.im.df.api.support;

import java.beans.PropertyChangeListener;

/**
 * Settings of a {@link DFNewType} before creation.
 */
public interface DFNewTypeOptions {

    boolean isValid();

    String getErrorMessage();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
