/*
 * Name and type are set through the accessors and the options come from getOptions. create runs in
 * a read-write environment and returns a collection even for types that create a single item.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;
import java.util.Collection;
import java.util.List;

/**
 * A kind of item a container can create; fill its options, then call {@link #create}.
 */
public interface DFNewType<E extends DFItem> {

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    /**
     * Capability interfaces that items of this type will offer.
     */
    List<Class> getCapabilityTypes();

    boolean isForAddingExistingItem();

    boolean isForCreatingSingleItem();

    DFNewTypeOptions getOptions();

    Collection<E> create(DFEnvironmentRW env);
}
