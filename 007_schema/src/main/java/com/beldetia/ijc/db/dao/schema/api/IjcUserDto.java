package com.beldetia.ijc.db.dao.schema.api;

import java.util.Date;

/**
 * Represents a user login for a specific schema in IJC_USER_LOGINS table.
 *
 */
public final class IjcUserDto {

    private final String username;
    private final Date sessionStartedTime;
    private final String schemaId;
    private final String schemaXml;

    /**
     * The Date is kept as given, not copied, so a caller that changes it afterwards changes this
     * login.
     */
    public IjcUserDto(String username, Date sessionStartedTime, String schemaId, String schemaXml) {
        this.username = username;
        this.sessionStartedTime = sessionStartedTime;
        this.schemaId = schemaId;
        this.schemaXml = schemaXml;
    }

    /**
     * Gets the username.
     *
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets if this user is connected.
     *
     * @return if this user is connected
     */
    public boolean isConnected() {
        // A login without a start time counts as not connected.
        return sessionStartedTime != null;
    }

    /**
     * Gets the time when this user start the session.
     *
     * @return the time when this user start the session
     */
    public Date getSessionStartedTime() {
        // Returns a copy so callers cannot change the stored time. A missing time stays null.
        return sessionStartedTime == null ? null : new Date(sessionStartedTime.getTime());
    }

    /**
     * Gets the ID of the schema user is connected to in IJC_SCHEMA_INFO DATA.
     *
     * @return the ID of the schema user is connected to in IJC_SCHEMA_INFO DATA
     */
    public String getSchemaId() {
        return schemaId;
    }

    /**
     * Gets schema XML from the IJC_SCHEMA_INFO table.
     *
     * @return the schema XML from the IJC_SCHEMA_INFO table.
     */
    public String getSchemaXml() {
        return schemaXml;
    }

}
