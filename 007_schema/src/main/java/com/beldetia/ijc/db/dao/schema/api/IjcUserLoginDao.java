package com.beldetia.ijc.db.dao.schema.api;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Tracks which users belong to each schema and which of them have a session open. Every method
 * that names a user takes the username first and the schema ID second.
 * Optional here is Guava's, so use isPresent or orNull rather than the java.util.Optional methods.
 */
public interface IjcUserLoginDao {

    /**
     * Returns all user logins for the given schema by id.
     *
     * The given user might be a user of the schema or not. Users that doesn't use the give schema are not included in the result.
     *
     * @param schemaId id of the schema in the IJC_SCHEMA_INFO table
     * @return all user logins for the given schema
     */
    List<? extends IjcUserDto> getAllLogins(String schemaId);

    /**
     * Returns the current IJC_USER_LOGINS for all schemas.
     *
     * @return the current IJC_USER_LOGINS for all schemas
     */
    List<? extends IjcUserDto> getCurrentLoginsAllSchemas();

    /**
     * Returns the current login of the given user or a missing optional.
     *
     * The given user might be a user of the schema or not. Users that doesn't use the give schema are not included in the result.
     *
     * @param username name of the user
     * @param schemaId id of the schema of the user
     * @return the current login of the given user if the user is currently connected to the given schema or a missing optional
     */
    Optional<IjcUserDto> getLogin(String username, String schemaId);

    /**
     * Logs in the given user.
     *
     * @param username name of the user to log in
     * @param schemaId ID of the schema of the user in the IJC_SCHEMA_INFO table
     */
    void login(String username, String schemaId);

    /**
     * Logs out the given user.
     *
     * @param username name of the user to log out
     * @param schemaId ID of the schema of the user in the IJC_SCHEMA_INFO table
     */
    void logout(String username, String schemaId);

    /**
     * Adds a user to the schema.
     *
     * @param username name of the user
     * @param schemaId id of the schema in the IJC_SCHEMA_INFO table
     */
    void addUser(String username, String schemaId);

    /**
     * Deletes a user from the list of users of a schema. Associated user can't be logged in.
     *
     * @param username name os the user
     * @param schemaId id of the schema in the IJC_SCHEMA_INFO table
     * @return <code>true</code> if user is deleted, <code>false</code> otherwise like the user does not exist or user is logged in.
     */
    boolean deleteUser(String username, String schemaId);

}
