package com.im.ijcs.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the operation definitions of schema changes.
 */
public final class OperationDefinitionFactory {

    public static final String DROP_SEQUENCE = "dropSequence";

    private OperationDefinitionFactory() {
    }

    /** Drops sequence {@code schema.sequence}; with {@code ifExists} a missing one is no error. */
    public static OperationDefinition dropSequence(String schema, String sequence, Boolean ifExists) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("schema", schema);
        params.put("sequence", sequence);
        params.put("ifExists", ifExists);
        return new OperationDefinition(DROP_SEQUENCE, params);
    }
}
