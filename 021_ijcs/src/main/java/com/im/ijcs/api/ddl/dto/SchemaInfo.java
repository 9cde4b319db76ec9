package com.im.ijcs.api.ddl.dto;

/**
 * Description of a schema.
 */
public class SchemaInfo {

    /**
     * How eagerly the schema's metadata and data are loaded.
     */
    public enum PerformanceMode {
        EAGER, LAZY
    }
}
