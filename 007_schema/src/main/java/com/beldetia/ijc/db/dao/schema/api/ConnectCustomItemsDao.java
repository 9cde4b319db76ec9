package com.beldetia.ijc.db.dao.schema.api;

/**
 * Interface to access Connect items in the schema.
 */
public interface ConnectCustomItemsDao {
    /**
     * Adds a connect custom item to the schema.
     *
     * @param customItem
     *     custom item info
     */
    void addCustomItem(ConnectCustomItemDto customItem);

    /**
     * Updates a connect custom item to the schema.
     *
     * @param customItem
     *     custom item info
     */
    void updateCustomItem(ConnectCustomItemDto customItem);

    /**
     * Gets a custom item from the given schema.
     *
     * @param schemaId
     *     schema
     * @param id
     *     item id
     *
     * @return custom item info
     */
    ConnectCustomItemDto getCustomItem(String schemaId, String id);
}
