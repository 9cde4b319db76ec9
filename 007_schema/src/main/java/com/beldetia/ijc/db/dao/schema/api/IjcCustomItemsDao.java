package com.beldetia.ijc.db.dao.schema.api;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

/**
 * Interface to access user-defined items in the schema.
 */
public interface IjcCustomItemsDao {
    /**
     * Adds a custom item to the schema.
     *
     * @param customItem
     *     custom item info
     */
    void addCustomItem(IjcCustomItemsDto customItem);

    /**
     * Deletes the customization with the given id from the given schema.
     *
     * @param schemaId
     *     schema
     * @param id
     *     item id
     */
    void deleteCustomItem(String schemaId, String id);

    /**
     * Updates a custom item to the schema.
     *
     * @param changedByUsername
     *      user who makes the change
     * @param customItem
     *     custom item info
     */
    void updateCustomItem(String changedByUsername, IjcCustomItemsDto customItem);

    /**
     * Returns the customItems for a given user, for a given parent Id, with assignment of the given privilege.
     *
     * @param schemaId
     *      schema
     * @param userName
     *      user name
     * @param parentId
     *      parent id
     * @param authorities
     *      authorities
     * @param privilege
     *      privilege
     * @return map of results
     */
    Map<String, List<IjcCustomItemsDto>> getCustomItems(
            String schemaId, String userName, String parentId, List<? extends GrantedAuthority> authorities, SharingPrivilege privilege
    );

    /**
     * Returns the customItems for a given user, for a given parent Id, with assignment of the given privilege.
     *
     * @param schemaId
     *      schema
     * @param userName
     *      user name
     * @param parentId
     *      parent id
     * @param authorities
     *      authorities
     * @param privilege
     *      privilege
     * @return map of results
     */
    Map<String, List<IjcCustomItemsDto>> getCustomItemsNoData(
            String schemaId, String userName, String parentId, List<? extends GrantedAuthority> authorities, SharingPrivilege privilege
    );

    /**
     * Retrieves all private and public custom items from the schema under a given parent item.
     *
     * @param schemaId
     *      schema
     * @param parentId
     *      parent id
     * @param includePublic
     *      includes public items
     *
     * @return map of results
     */
    Map<String, List<IjcCustomItemsDto>> getCustomItemsForAllUsers(
            String schemaId, String parentId, boolean includePublic
    );

    /**
     * Retrieves the full data content of the custom item with the properties and sharing of the IjcCustomItemsDao
     *
     * @param itemInfo
     *     basic properties of the custom item
     *
     * @return dto of the full custom item
     */
    IjcCustomItemsDto getFullCustomItem(UserItemInfo itemInfo);

    /**
     * Returns the sharing setting of the item with the given id.
     *
     * @param schemaId
     *     schema
     * @param id
     *     item id
     *
     * @return sharing info
     */
    DFSharing getSharing(String schemaId, String id);

    /**
     * Sets the sharing of the item with the given id in the given schema to the given sharing
     *
     * @param schemaId
     *     schema
     * @param id
     *     item id
     * @param sharing
     *     the new sharing
     */
    void setSharing(String schemaId, String id, DFSharing sharing);
}
