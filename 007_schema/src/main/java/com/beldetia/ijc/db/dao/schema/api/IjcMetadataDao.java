package com.beldetia.ijc.db.dao.schema.api;

import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

/**
 * Interfaces for persistance.
 */
public interface IjcMetadataDao {

    /**
     * Removes the software-related security artifacts.
     *
     * @param entityTableNames
     *     entity table names
     */
    void dropAuthorityTables(final String[] entityTableNames);

    /**
     * Upgrades the IJC views.
     *
     * @return true if operation success - even if nothing was needed.
     */
    boolean upgradeIJCViewsTable();

    /**
     * Counterpart of dropAuthorityTables, taking the same entity table names.
     */
    void createAuthorityTables(final String[] entityTableNames);

    /**
     * Returns with the current schema version.
     * @return the schema version
     */
    IjcSchemaVersion getDBSchemaVersion();

    /**
     * Stores the given schema version in the database.
     * @param version the schema version to set
     */
    void setSchemaVersionInDB(IjcSchemaVersion version);

    /**
     * Actual persistance initialization.
     */
    void createDatabaseArtifacts();

    /**
     * Drop all IJCS stuff.
     */
    void dropDatabaseArtifacts();

    /**
     * Retrieves the list of stored schemas from the DB.
     *
     * @return the retrieved schemas
     */
    public Map<String, IjcSchemaDto> getAllSchemas();

    /**
     * Retrieves all IJC schema items data, separated by parent id.
     *
     * @return
     *     A map of IJC schema items, using the parent ID as the key.
     */
    Map<String, List<IjcSchemaDto>> getAllIJCSchemaItems(String schemaId);

    /**
     * Same parameters as addIJCSchemaItem. The item is addressed by schema, parent and item id,
     * and genericType, type and params are the values written.
     */
    void updateIJCSchemaItem(String schemaId, String parentId,
            String itemId, String genericType, String type, String params);

    /**
     * parentId is stored with the item, and getAllIJCSchemaItems later groups items by that parent
     * id.
     */
    void addIJCSchemaItem(String schemaId, String parentId,
            String itemId, String genericType, String type, String params);

    /**
     * Like getItemInfo and deleteItemInfo, this takes the parent id as well as the item id. The
     * meaning of the int result is left to implementations.
     */
    int deleteIJCSchemaItem(String schemaId, String parentId, String itemId);

    /**
     * Returns the item info for the given itemId.
     *
     * @param schemaId
     *     schema
     * @param itemId
     *     item id
     * @param parentId
     *     parent id
     * @return the item info to be sent back
     */
    String[] getItemInfo(String schemaId, String itemId, String parentId);

    /**
     * Returns the item security info for the given itemId.
     *
     * @param schemaId
     *     schema
     * @param itemId
     *     item id
     * @param parentId
     *     parent id
     * @return the item info to be sent back
     */
    String[] getSecurityInfo(String schemaId, String itemId, String parentId);

    /**
     * Deletes the item info for the given itemId.
     *
     * @param schemaId
     *     schema
     * @param itemId
     *     item id
     * @param parentId
     *     parent id
     * @return true if successful
     */
    boolean deleteItemInfo(String schemaId, String itemId, String parentId);

    /**
     * Deletes the item security info for the given itemId.
     *
     * @param schemaId
     *     schema
     * @param itemId
     *     item id
     * @param parentId
     *     parent id
     * @return true if successful
     */
    boolean deleteSecurityInfo(String schemaId, String itemId, String parentId);

    /**
     * Updates the item info for the given itemId.
     *
     * @param schemaId
     *     schema
     * @param itemId
     *     item id
     * @param parentId
     *     parent id
     * @param newParentId
     *     new parent id
     */
    void updateItemInfo(String schemaId, String itemId, String parentId, String newParentId, String[] ijcItem);

    /**
     * Updates the item security info for the given itemId.
     *
     * @param schemaId
     *     schema
     * @param itemId
     *     item id
     * @param parentId
     *     parent id
     * @param newParentId
     *     new parent id
     */
    void updateSecurityInfo(String schemaId, String itemId, String parentId, String newParentId, String[] sec);

    /**
     * Returns true if the given schema has security enabled, false if not.
     *
     * @param schemaId
     *     schema
     * @return true if security is enabled for the given schema
     */
    boolean isSecurityEnabled(String schemaId);

    /**
     * Upgrades the security templates.
     *
     * @return a map from each schema_id to its list of security templates
     */
    HashMap<String, List<String>> upgradeSecurityTemplates();

    /**
     * Updates the order within a parent for a list of IJCS items.
     *
     * @param schemaId
     *      schema
     * @param parentId
     *      parent id
     * @param order
     *      the new order of children, using a list of item id/order pairs, starting from 1
     */
    void updateIJCItemsOrder(String schemaId, String parentId, List<Pair<String, Integer>> order);


    /**
     * Distinct Values for simple tables gets converted to a Pick list 63 table.
     */
    void replaceDistinctValuesWithPickList63(final DFEnvironmentRO env);

    /**
     * Returns available authorities on the scheme.
     *
     * @return available authorities
     */
    Map<GrantedAuthority, String> getAuthorities();

    /**
     * Returns schema restrictions
     *
     * @return schema restrictions
     */
    Map<String, Map<String, Set<String>>> getRestrictionsForSchemaItems(String schemaId);
}
