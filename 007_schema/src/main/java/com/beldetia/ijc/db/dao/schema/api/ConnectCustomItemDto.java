/*
 * Immutable holder whose four string values are set once by the constructor and only read back
 * through getters. Nothing is validated or copied, so nulls pass through unchanged, and no setters
 * exist to change an item after construction.
 */
package com.beldetia.ijc.db.dao.schema.api;

/**
 * POJO representing a Connect custom item: its id, owner, type and data.
 */
public class ConnectCustomItemDto {
    private final String id;
    private final String username;
    private final String type;
    private final String data;

    public ConnectCustomItemDto(String id, String username, String type, String data) {
        this.id = id;
        this.username = username;
        this.type = type;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
