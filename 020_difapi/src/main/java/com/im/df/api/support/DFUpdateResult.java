/*
 * Each constructor fills one form: an exception with no ids and a count of zero, a list of ids
 * with its size as the count, a bare count with null ids, or original data whose row ids become
 * the updated ids. Only the exception decides success. originalData is not final because the map
 * constructors set it after delegating.
 */
package com.im.df.api.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The outcome of one {@link DFUpdateDescription}: the updated ids or row count, or the error.
 */
public class DFUpdateResult {

    private final Exception exception;
    private final List<? extends Comparable<?>> updatedIds;
    private final int updatedCount;
    /** Row id to field id to value, as the rows were before the update; null when not read. */
    private Map<Object, Map<String, Object>> originalData;

    public DFUpdateResult(Exception exception) {
        this.exception = exception;
        this.updatedIds = Collections.emptyList();
        this.updatedCount = 0;
    }

    public DFUpdateResult(List<? extends Comparable<?>> updatedIds) {
        this.exception = null;
        this.updatedIds = updatedIds;
        // Example: ids [3, 5] give a count of 2. A null list throws here.
        this.updatedCount = updatedIds.size();
    }

    public DFUpdateResult(int updatedCount) {
        this.exception = null;
        this.updatedIds = null;
        this.updatedCount = updatedCount;
    }

    /** The updated rows are the rows whose original data was read. */
    public DFUpdateResult(Map<Object, Map<String, Object>> originalData) {
        // Example: original data for rows 3 and 5 gives updated ids [3, 5] in the map's key order,
        // and a count of 2.
        this(originalData, new ArrayList(originalData.keySet()), null);
    }

    /** The requested ids are the caller's; the result keeps the rows actually updated. */
    public DFUpdateResult(Map<Object, Map<String, Object>> originalData, List<? extends Comparable<?>> updatedIds,
            List<? extends Comparable<?>> requestedIds) {
        this(updatedIds);
        // Set after this(updatedIds) has filled in the ids and their count.
        this.originalData = originalData;
    }

    public Map<Object, Map<String, Object>> getOriginalData() {
        return originalData;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The ids of the updated rows, or null when only their count is known.
     */
    public List<? extends Comparable<?>> getUpdatedIds() {
        return updatedIds;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }
}
