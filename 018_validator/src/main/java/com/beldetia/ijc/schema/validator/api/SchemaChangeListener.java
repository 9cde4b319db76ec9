package com.beldetia.ijc.schema.validator.api;

import com.im.ijcs.api.ddl.dto.SchemaInfo;

/**
 * Listener object on the changes of success or failure of schemas.
 * 
 */
public interface SchemaChangeListener 
{
    /**
     * Signal a schema is added or removed from the queue.
     * 
     * @param schema Schema that is added to or removed from the queue.
     * @param added {@code true}: schema is added,
     *      {@code false}: schema is removed.
     * @param index Index of the schema in the logic.
     * @param total Total number of schema in the bulk process.
     */
    void onChange(SchemaInfo schema, boolean added, int index, int total);
}
