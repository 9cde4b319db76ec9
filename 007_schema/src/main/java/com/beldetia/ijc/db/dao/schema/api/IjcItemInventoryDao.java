package com.beldetia.ijc.db.dao.schema.api;

import java.util.List;

/**
 * Interface for storing and accessing user inventories in the schema.
 */
public interface IjcItemInventoryDao {
    /**
     * Returns a single user-inventory.
     *
     * @param schemaId
     *     schema id
     * @param itemId
     *     item id
     * @param user
     *     user name
     * @param inventoryType
     *     inventory type
     *
     * @return a user inventory item
     */
    IjcItemInventoryDto getUserInventory(String schemaId, String itemId, String user, String inventoryType);

    /**
     * Returns all user inventories (any users) for the given inventory type.
     *
     * @param schemaId
     *     schema id
     * @param inventoryType
     *     inventory type
     *
     * @return list of inventories
     */
    List<? extends IjcItemInventoryDto> getUserInventoryForType(String schemaId, String inventoryType);

    /**
     * Returns all inventories (for the specified inventory type) of the given user.
     *
     * @param schemaId
     *     schema id
     * @param user
     *     user id
     * @param inventoryType
     *     inventory type
     *
     * @return list of inventories
     */
    List<? extends IjcItemInventoryDto> getUserInventoryForUser(String schemaId, String user, String inventoryType);

    /**
     * Returns all inventories (for the specified inventory type) for the given item id.
     *
     * @param schemaId
     *     schema id
     * @param itemId
     *     item id
     * @param inventoryType
     *     inventory type
     *
     * @return list of inventories
     */
    List<? extends IjcItemInventoryDto> getUserInventoryForItem(String schemaId, String itemId, String inventoryType);

    /**
     * Adds the given user-inventory.
     *
     * @param itemInventory
     *     the new user-inventory
     */
    void addUserInventory(IjcItemInventoryDto itemInventory);

    /**
     * Deletes the inventory item with the given id.
     *
     * @param schemaId
     *     schema id
     * @param itemId
     *     item id
     * @param user
     *     user name
     * @param inventoryType
     *     inventory type
     *
     * @return the number of rows affected
     */
    int removeUserInventory(String schemaId, String itemId, String user, String inventoryType);
}
