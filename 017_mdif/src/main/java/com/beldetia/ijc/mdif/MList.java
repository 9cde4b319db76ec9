/*
 * Named list of values tied to an entity and a field, created through createList with shared
 * sharing and owner "admin". getValues exposes a read-only view of the current list, and setValues
 * swaps the list reference rather than copying it.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;

import java.util.Collections;
import java.util.List;

public final class MList extends SharedMItem implements DFList {
    private DFEntity entity;
    private DFField field;
    private List values;
    private final MXAttributes xAttributeCapabilityImpl = new MXAttributes();

    private MList(String id, String name, DFEntity entity, DFField field, List values) {
        super(id, DFSharing.SHARED, "admin");
        this.entity = entity;
        this.field = field;
        this.values = values;
        // setName fires a change event, but no listener can be registered yet while the
        // constructor runs.
        setName(name);

        addCapability(xAttributeCapabilityImpl);
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFField getField() {
        return field;
    }

    @Override
    public List getValues() {
        // Read-only view over the stored list, so later changes to the list passed in still show
        // through; values must not be null here or in getSize.
        return Collections.unmodifiableList(this.values);
    }

    @Override
    public int getSize() {
        return this.values.size();
    }

    @Override
    public void setValues(List values, DFEnvironmentRW env) {
        this.values = values;
    }

    @Override
    public DFItem.Handle<DFList> getHandle() {
        return (DFItem.Handle<DFList>) super.getHandle();
    }

    public static MList createList(String id, String name, DFEntity entity, DFField field, List values) {
        return new MList(id, name, entity, field, values);
    }

}
