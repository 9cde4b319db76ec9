/*
 * Describes one kind of item that can be created inside an MContainer and drives its creation
 * through an options object. getOptions builds the options reflectively from the supplied class
 * and wires them to the container's parent and back to this type. create asks those options for a
 * single item and then discards them, so the next getOptions call starts from a fresh instance.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MNewType<E extends DFItem, C extends DFItem> implements DFNewType<E> {

    private String name;
    private String type;
    /**
     * Filled from the constructor's array, so later changes to that array do not affect this list;
     * a null array throws NullPointerException.
     */
    private final List<Class> capabilityTypes = new ArrayList<Class>();
    private Class<MNewTypeOptions<E, C>> optionsClass;
    private MNewTypeOptions<E, C> options;
    private MContainer<E, C> container;

    public MNewType(final String name, final String type, final Class[] capabilities, final Class optionsClass, final MContainer<E,C> container) {
        this.name = name;
        this.type = type;
        capabilityTypes.addAll(Arrays.asList(capabilities));
        this.optionsClass = optionsClass;
        this.container = container;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public MContainer<E, C> getContainer() {
        return container;
    }

    @Override
    public void setType(final String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Read-only view; callers cannot add or remove capability types through it.
        return Collections.unmodifiableList(capabilityTypes);
    }

    @Override
    public boolean isForAddingExistingItem() {
        return false;
    }

    /**
     * Options are created on first call and reused until create() consumes them. Their parent is
     * the container's parent, not the container. Reflection failures are rethrown unchecked.
     */
    @Override
    public DFNewTypeOptions getOptions() {
        if (options == null) {
            try {
                // Needs a no-argument constructor accessible from this class.
                options = optionsClass.newInstance();
                options.setParent(container.getParent());
                options.setNewType(this);

            } catch (InstantiationException ex) {
                throw new RuntimeException(ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
        return options;
    }

    @Override
    public boolean isForCreatingSingleItem() {
        // Matches create, which always returns a one-element collection.
        return true;
    }

    @Override
    public Collection<E> create(final DFEnvironmentRW env) {
        Collection<E> created = Collections.singleton(((MNewTypeOptions<E, C>)getOptions()).createItem());
        // Clearing the cached options makes the next creation begin with new, default-valued
        // options instead of the ones just used.
        options = null;
        return created;
    }
}
