/*
 * Holds one API key row as an immutable value. The constructor rejects null for id, schemaId,
 * userName, value, createdOn and expiresOn, and wraps the nullable lastUsedOn and comment in
 * java.util.Optional. createNew builds a key that has just been created and not yet used.
 */
package com.beldetia.ijc.db.dao.schema.api;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class ApiKeyDto {
    private final String id;
    private final String schemaId;
    private final String userName;
    private final String value;
    private final Date createdOn;
    private final Optional<Date> lastUsedOn;
    private final Date expiresOn;
    private final Optional<String> comment;
    private final List<String> roles;

    public ApiKeyDto(String id, String schemaId, String userName, String value, Date createdOn,
            Date lastUsedOn, Date expiresOn, String comment, List<String> roles) {
        this.id = Preconditions.checkNotNull(id, "id");
        this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
        this.userName = Preconditions.checkNotNull(userName, "userName");
        this.value = Preconditions.checkNotNull(value, "value");
        this.createdOn = Preconditions.checkNotNull(createdOn, "createdOn");
        // A null lastUsedOn becomes Optional.empty(), so getLastUsedOn never returns null.
        this.lastUsedOn = Optional.ofNullable(lastUsedOn);
        this.expiresOn = Preconditions.checkNotNull(expiresOn, "expiresOn");
        this.comment = Optional.ofNullable(comment);
        // roles keeps the caller's list reference with no null check, so getRoles may return null
        // and later changes to that list show through.
        this.roles = roles;
    }

    public static ApiKeyDto createNew(String id, String schemaId, String userName, String value, Date expiresOn,
            String comment, List<String> roles) {
        // createdOn is read from the clock at this call, and lastUsedOn is passed as null, which
        // the constructor turns into an empty Optional.
        return new ApiKeyDto(id, schemaId, userName, value, new Date(), null, expiresOn, comment, roles);
    }

    public String getId() {
        return id;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getUserName() {
        return userName;
    }

    public String getValue() {
        return value;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Optional<Date> getLastUsedOn() {
        return lastUsedOn;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public Optional<String> getComment() {
        return comment;
    }

    public List<String> getRoles() {
        return roles;
    }
}
