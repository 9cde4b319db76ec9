/*
 * Holds one user inventory entry as five immutable strings, stored without null checks.
 */
package com.beldetia.ijc.db.dao.schema.api;

/**
 * POJO representing a user inventory result.
 */
public final class IjcItemInventoryDto {
    private final String schemaId;
    private final String itemId;
    private final String inventoryType;
    private final String owner;
    private final String data;

    /**
     * The constructor takes owner before inventoryType, the reverse of the field order, so callers
     * must pass the arguments in this order.
     */
    public IjcItemInventoryDto(String schemaId, String itemId, String owner, String inventoryType, String data) {
        this.schemaId = schemaId;
        this.itemId = itemId;
        this.owner = owner;
        this.inventoryType = inventoryType;
        this.data = data;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getInventoryType() {
        return inventoryType;
    }

    public String getOwner() {
        return owner;
    }

    public String getData() {
        return data;
    }
}
