/*
 * Holds the options for generators that take no user input: the creating factory, a type id, a
 * `Properties` bag and a `createNew` flag. Validation always passes, with no error message, and
 * `setBaseName` does nothing. Listeners are kept in a `PropertyChangeSupport`, but no method here
 * fires an event.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.util.SchemaQualifiedName;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * Generic value generator options, no user provided params.
 */
public class GenericAutoGeneratorOptions implements DFValueGenerator.Options {

	private DFValueGenerator.Factory factory;
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	private final String type;
	private Properties props;
	private boolean createNew = false;

	GenericAutoGeneratorOptions(DFValueGenerator.Factory factory, Properties props, String type) {
		this.factory = factory;
		this.type = type;
		this.props = props;
		// A null bag is swapped for an empty one, so `getProperties` never returns null and
		// callers can read keys without a null check.
		if (props == null) {
			this.props = new Properties();
		}
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Properties getProperties() {
		// The stored object itself is returned, so later changes made by a caller show up in every
		// other read.
		return props;
	}

	@Override
	public boolean isCreateNew() {
		return createNew;
	}

	@Override
	public void setCreateNew(boolean b) {
		createNew = b;
	}

	@Override
	public void setBaseName(SchemaQualifiedName s) {

	}

	public boolean isValid() {
		return true;
	}

	public String getErrorMessage() {
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Replacing the support object drops all registered listeners at once.
	 */
	public void removeAllPropertyChangeListener() {
		pcs = new PropertyChangeSupport(this);
	}

	@Override
	public DFValueGenerator.Factory getFactory() {
		return factory;
	}
}
