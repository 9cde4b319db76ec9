package com.im.ijcs.api;

import com.im.commons.util.Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One change of a schema's database objects or metadata, described by its kind and named
 * parameters, to be applied later; other operations refer to it by its id.
 */
public class OperationDefinition {

    private final String id = Utils.createGuid();
    private final String type;
    private final Map<String, Object> parameters;

    public OperationDefinition(String type, Map<String, Object> parameters) {
        this.type = type;
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
