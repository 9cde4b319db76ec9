/*
 * Immutable value of four strings: id, owning user name, item type and content; it has no XML
 * mapping.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * A custom item of a connected application, kept per user and type.
 */
public class ConnectCustomItemInfo {

    private final String id;
    private final String username;
    private final String type;
    /**
     * Held as an opaque string; nothing here parses or checks it.
     */
    private final String content;

    public ConnectCustomItemInfo(String id, String username, String type, String content) {
        this.id = id;
        this.username = username;
        this.type = type;
        this.content = content;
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

    public String getContent() {
        return content;
    }
}
