/*
 * Wraps the name of one database sequence.
 */
package com.im.commons.db.ddl;

/**
 * A sequence of the database.
 */
public final class DBSequenceInfo {

    private final String sequenceName;

    /** @param sequenceName schema-qualified name, e.g. {@code APP.MY_SEQ} */
    public DBSequenceInfo(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    @Override
    public String toString() {
        // Prints the name exactly as stored, with its schema if it was given one.
        return sequenceName;
    }
}
