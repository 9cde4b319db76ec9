/*
 * Immutable record of one change-log entry: the constructor fixes all nine fields and the getters
 * only read them, so an instance can be passed around or kept without defensive copies.
 */
package com.im.commons.db;

/**
 * One logged change of the program's metadata, written to the change log table.
 */
public final class ChangeLog {

    private final String changeID;
    private final String invocationID;
    private final long duration;
    private final String parent;
    private final String description;
    private final String details;
    private final long affectedRows;
    private final String metaDataType;
    private final String changeType;

    /**
     * Arguments are stored as given, with no null, empty or range checks; duration and
     * affectedRows are primitives, so they cannot be null and default to nothing but what the
     * caller passes.
     */
    public ChangeLog(String changeID, String invocationID, long duration, String parent, String description,
            String details, long affectedRows, String metaDataType, String changeType) {
        this.changeID = changeID;
        this.invocationID = invocationID;
        this.duration = duration;
        this.parent = parent;
        this.description = description;
        this.details = details;
        this.affectedRows = affectedRows;
        this.metaDataType = metaDataType;
        this.changeType = changeType;
    }

    public String getChangeID() {
        return changeID;
    }

    public String getInvocationID() {
        return invocationID;
    }

    public long getDuration() {
        return duration;
    }

    public String getParent() {
        return parent;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public long getAffectedRows() {
        return affectedRows;
    }

    public String getMetaDataType() {
        return metaDataType;
    }

    public String getChangeType() {
        return changeType;
    }
}
