package com.im.ijcs.api.ddl;

import com.im.commons.progress.DFFeedback;

/**
 * Changes of the database tables of one table set.
 */
public interface TableModification {

    /**
     * Drops the tables of the set from the database.
     */
    void dropTableSet(DFFeedback feedback);
}
