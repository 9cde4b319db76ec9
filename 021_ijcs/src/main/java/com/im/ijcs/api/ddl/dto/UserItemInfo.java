package com.im.ijcs.api.ddl.dto;

/**
 * Identifies a user-defined (custom) item: its schema, generic type and id.
 */
public class UserItemInfo {

    private final String schemaId;
    private final String genericType;
    private final String id;

    public UserItemInfo(String schemaId, String genericType, String id) {
        this.schemaId = schemaId;
        this.genericType = genericType;
        this.id = id;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getGenericType() {
        return genericType;
    }

    public String getId() {
        return id;
    }
}
