/*
 * Base for the options object of an MNewType. It holds the new item's name and description, the
 * parent the item goes under and a link back to the MNewType, and leaves the actual construction
 * to createItem in subclasses.
 */
package com.beldetia.ijc.mdif;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.beans.PropertyChangeListener;

public abstract class MNewTypeOptions<E extends DFItem, P extends DFItem> implements DFNewTypeWellKnownOptions.SingleDFItem {

    private boolean valid = true;
    private String errorMessage;
    private MNewType<E, P> newType;
    private P parent;
    private String name;
    private String description;

    public void setNewType(MNewType<E, P> nt) {
        newType = nt;
    }

    public MNewType<E, P> getNewType() {
        return newType;
    }

    public P getParent() {
        return parent;
    }

    public void setParent(P parent) {
        this.parent = parent;
    }

    /**
     * Called by MNewType.create. Subclasses may rely on the parent and newType that
     * MNewType.getOptions sets before returning the options.
     */
    public abstract E createItem();

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
    }

    @Override
    public void removePropertyChangeListener(final PropertyChangeListener pcl) {
    }

    @Override
    public String getNewDFItemName() {
        return name;
    }

    @Override
    public void setNewDFItemName(final String name) {
        this.name = name;

    }

    @Override
    public void setNewDFItemNameSafe(final String name) {
        // Stores the name exactly as setNewDFItemName does, with no extra checking.
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
