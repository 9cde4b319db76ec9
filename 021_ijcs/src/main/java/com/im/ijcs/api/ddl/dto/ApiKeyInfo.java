/*
 * Immutable pair of a key id and the name of the user it belongs to, with no XML mapping.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * An API key issued to a user.
 */
public class ApiKeyInfo {

    private final String id;
    private final String username;

    public ApiKeyInfo(String id, String username) {
        this.id = id;
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
