package com.im.df.api.support;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of one {@link DFUpdateDescription}: the updated ids or row count, or the error.
 */
public class DFUpdateResult {

    private final Exception exception;
    private final List<? extends Comparable<?>> updatedIds;
    private final int updatedCount;

    public DFUpdateResult(Exception exception) {
        this.exception = exception;
        this.updatedIds = Collections.emptyList();
        this.updatedCount = 0;
    }

    public DFUpdateResult(List<? extends Comparable<?>> updatedIds) {
        this.exception = null;
        this.updatedIds = updatedIds;
        this.updatedCount = updatedIds.size();
    }

    public DFUpdateResult(int updatedCount) {
        this.exception = null;
        this.updatedIds = null;
        this.updatedCount = updatedCount;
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
