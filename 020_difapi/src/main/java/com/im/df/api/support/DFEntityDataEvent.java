/*
 * Carries a change of entity rows to listeners. The source is always the DFEntityDataProvider
 * given to a constructor, the ids may be null for a change to all rows, and old values, when
 * given, are keyed by row id.
 */
package com.im.df.api.support;

import com.im.df.api.dml.DFEntityDataProvider;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Rows of an entity were added, updated or deleted. No ids means: all rows may have changed.
 */
public class DFEntityDataEvent extends EventObject {

    private final List<? extends Comparable<?>> ids;
    private final String idOfIdsField;
    private final Map<Comparable<?>, Map<String, Object>> oldValues;

    public DFEntityDataEvent(DFEntityDataProvider source) {
        // No ids and no old values, so listeners must treat every row as changed.
        this(source, null, null, null);
    }

    public DFEntityDataEvent(DFEntityDataProvider source, List<? extends Comparable<?>> ids, String idOfIdsField,
            Map<Comparable<?>, Map<String, Object>> oldValues) {
        super(source);
        this.ids = ids;
        this.idOfIdsField = idOfIdsField;
        this.oldValues = oldValues;
    }

    public DFEntityDataProvider getEntityDataProvider() {
        // The cast cannot fail, since both constructors accept only a DFEntityDataProvider.
        return (DFEntityDataProvider) getSource();
    }

    /**
     * The ids of the changed rows, or null when all rows may have changed.
     */
    public List<? extends Comparable<?>> getIds() {
        return ids;
    }

    public String getIdOfIdsField() {
        return idOfIdsField;
    }

    public Map<Comparable<?>, Map<String, Object>> getOldValues() {
        // Never null, so listeners can iterate without a check.
        return oldValues == null ? Collections.<Comparable<?>, Map<String, Object>>emptyMap() : oldValues;
    }
}
