/*
 * Two factories fill states that exclude each other. create records a schema handle, an id and a
 * duplicate flag with no error, while createError records only an error, with null schema and id.
 */
package com.im.df.api.support;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;

/**
 * The outcome of inserting one row: its id and whether it was a duplicate, or the error.
 */
public final class DFUpdateInfo {

    private final DFItem.Handle<? extends DFSchema> schema;
    private final Comparable<?> id;
    private final boolean duplicate;
    private final Throwable error;

    private DFUpdateInfo(DFItem.Handle<? extends DFSchema> schema, Comparable<?> id, boolean duplicate, Throwable error) {
        this.schema = schema;
        this.id = id;
        this.duplicate = duplicate;
        this.error = error;
    }

    public static DFUpdateInfo create(DFItem.Handle<? extends DFItem> schema, Comparable<?> id, boolean duplicate) {
        // The error is null here, so isSuccessful is always true for this form, even when
        // duplicate is true.
        return new DFUpdateInfo((DFItem.Handle<? extends DFSchema>) schema, id, duplicate, null);
    }

    public static DFUpdateInfo createError(Throwable error) {
        return new DFUpdateInfo(null, null, false, error);
    }

    public DFItem.Handle<? extends DFSchema> getSchema() {
        return schema;
    }

    public Comparable<?> getId() {
        return id;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isSuccessful() {
        // Success depends on the error alone, so a duplicate insert still counts as successful.
        return error == null;
    }
}
