/*
 * Base for database schema items. It holds the id, name, description, a valid flag, the capability
 * list and change listeners. Callers never set the name or description directly. setName(name,
 * env) and setDescription build a fresh updater from createUpdater, record the change and execute
 * it. The new values arrive later through updateNameAndDescription, which fires events. The nested
 * AbstractUpdater records which properties changed and their new values; subclasses decide in
 * execute how those become schema operations.
 */
package com.beldetia.dif.db.api.item;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFItem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the schema items kept in a database. The item is the first of its own capabilities.
 * Changes go through an {@link AbstractUpdater}: it gathers the changed properties and carries
 * them out as operations of the schema.
 */
public abstract class DBItemAbstractImpl implements DFItem, DFCapability {

    private final String id;
    /**
     * Volatile because updateNameAndDescription replaces these values while other threads read
     * them without locking.
     */
    private volatile String name;
    private volatile String description;
    private volatile boolean valid = true;
    /**
     * Copy-on-write: getCapabilities hands out this live list, and callers can iterate it while
     * addCapability runs on another thread.
     */
    private final List<DFCapability> capabilities = new CopyOnWriteArrayList<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    protected DBItemAbstractImpl(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
        // The item is always its own first capability.
        capabilities.add(this);
    }

    public abstract DBSchemaImpl getSchemaImpl();

    /**
     * The stored description (DTO) of the item.
     */
    public abstract Object getXmlBean();

    protected abstract AbstractUpdater createUpdater();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Names are changed in a schema operation: use {@link #setName(String, DFEnvironmentRW)}.
     */
    @Override
    public void setName(String name) {
        // Always throws; a change needs the environment that holds the lock.
        throw new UnsupportedOperationException("A lock is needed: setName(name, env)");
    }

    @Override
    public void setName(String name, DFEnvironmentRW env) {
        // A new updater per call, so each rename is a separate execute with its own operations.
        AbstractUpdater u = createUpdater();
        u.setNewName(name);
        u.execute(env);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description, DFEnvironmentRW env) {
        AbstractUpdater u = createUpdater();
        u.setNewDescription(description);
        u.execute(env);
    }

    /**
     * Takes the name and description the schema stored, telling the listeners.
     */
    public void updateNameAndDescription(String newName, String newDescription) {
        String oldName = name;
        String oldDescription = description;
        name = newName;
        description = newDescription;
        // Both events are fired. PropertyChangeSupport drops one whose old and new values are
        // equal, so an unchanged description sends nothing.
        pcs.firePropertyChange("name", oldName, newName);
        pcs.firePropertyChange("description", oldDescription, newDescription);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
        // Fires on every call, from true to false, even when the item was already invalid.
        pcs.firePropertyChange("valid", true, false);
    }

    @Override
    public Handle<? extends DFItem> getHandle() {
        // A new handle on each call; its id is the item's id, and it always resolves to this very
        // object.
        return new Handle<DFItem>() {
            @Override
            public Object getId() {
                return id;
            }

            @Override
            public DFItem getInstance() {
                return DBItemAbstractImpl.this;
            }
        };
    }

    @Override
    public List<DFCapability> getCapabilities() {
        return capabilities;
    }

    @Override
    public void addCapability(DFCapability cap) {
        capabilities.add(cap);
    }

    @Override
    public boolean isPropertyEditable(String propertyName) {
        // Only name and description count as editable here.
        return "name".equals(propertyName) || "description".equals(propertyName);
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        pcs.firePropertyChange(property, oldValue, newValue);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    @Override
    public String toString() {
        // A DBStandardField named Mass with id 7 prints as DBStandardField[Mass, 7].
        return getClass().getSimpleName() + "[" + name + ", " + id + "]";
    }

    /**
     * Gathers the changes of one item; {@link #execute} carries them out.
     */
    public abstract static class AbstractUpdater {

        protected final DBItemAbstractImpl item;
        /** Names of the changed properties: name, description, xAttributes... */
        protected final Set<String> updatedProps = new HashSet<>();
        /**
         * These values matter only for the properties named in updatedProps.
         */
        protected String newName;
        protected String newDescription;
        /**
         * Only the last set and the last deletion are kept; both record the same "xAttributes"
         * entry in updatedProps.
         */
        protected String newXAttrName;
        protected String newXAttrValue;
        protected String deletedXAttrName;

        protected AbstractUpdater(DBItemAbstractImpl item) {
            this.item = item;
        }

        public void setNewName(String name) {
            newName = name;
            // Recorded even when equal to the current name; FieldAbstract.FUpdater does the
            // comparison later.
            updatedProps.add("name");
        }

        public void setNewDescription(String description) {
            newDescription = description;
            updatedProps.add("description");
        }

        public void setNewXAttribute(String name, String value) {
            newXAttrName = name;
            newXAttrValue = value;
            updatedProps.add("xAttributes");
        }

        public void deleteXAttribute(String name) {
            deletedXAttrName = name;
            updatedProps.add("xAttributes");
        }

        public abstract void execute(DFEnvironmentRW env);
    }
}
