/*
 * A holder built only through the create factories, with final fields: an entity, the ids of the
 * rows to change, and a map of field id to new value.
 */
package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * New values for some fields (by field id) of some rows of an entity.
 */
public final class DFUpdateDescription {

    private final DFEntity entity;
    private final List<? extends Comparable<?>> rowIds;
    private final Map<String, Object> valuesToUpdate;

    private DFUpdateDescription(DFEntity entity, List<? extends Comparable<?>> rowIds, Map<String, Object> valuesToUpdate) {
        this.entity = entity;
        this.rowIds = rowIds;
        this.valuesToUpdate = valuesToUpdate;
    }

    public static DFUpdateDescription create(DFEntity entity, Comparable<?> rowId, Map<String, Object> valuesToUpdate) {
        // Wraps the one id in an immutable single-element list, so getRowIds always returns a list
        // for this form.
        return new DFUpdateDescription(entity, Collections.singletonList(rowId), valuesToUpdate);
    }

    /** Updates the rows of the ids, or every row of the entity when rowIds is null. */
    public static DFUpdateDescription create(DFEntity entity, List<? extends Comparable<?>> rowIds, Map<String, Object> valuesToUpdate) {
        // The list and the map are stored as given, so later changes by the caller show up in this
        // description.
        return new DFUpdateDescription(entity, rowIds, valuesToUpdate);
    }

    public DFEntity getEntity() {
        return entity;
    }

    public List<? extends Comparable<?>> getRowIds() {
        return rowIds;
    }

    public Map<String, Object> getValuesToUpdate() {
        return valuesToUpdate;
    }
}
