package com.beldetia.ijc.commons.schemamodel.spi;

import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItemRef;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Storage API for the inventory items of inventoried items. Loads are filtered by an immutable
 * Constraint.
 */
public interface IjsInventoryProvider {

    /**
     * Load inventory items of an inventoried item that satisfy the given constraint.
     *
     * @param constraint Which inventory items to load.
     * @return Matching inventory items.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    Iterable<? extends IjsInventoryItem> loadInventory(Constraint constraint) throws IjsStorageAccessException;

    /**
     * Save and update inventory items of an inventoried item.
     *
     * @param created New inventory items to be saved.
     * @param updated New versions of old inventory items.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void saveInventory(List<? extends IjsInventoryItem> created, List<? extends IjsInventoryItem> updated)
        throws IjsStorageAccessException;

    /**
     * Delete inventory items of an inventoried item.
     *
     * @param refs Which inventory items to delete.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void deleteInventory(List<? extends IjsInventoryItemRef> refs) throws IjsStorageAccessException;

    /**
     * Immutable filter. Each setter returns a new copy with one field replaced and leaves this
     * instance unchanged. A field stays null until its setter is called, and setters reject null,
     * so a set field cannot be cleared again.
     */
    public static final class Constraint {

        /**
         * Every field is null here. It can be shared because setters never modify it.
         */
        public static final Constraint EMPTY = new Constraint();

        public Constraint() {
            this(null, null, null, null, null);
        }

        private final String schemaId;
        private final String itemId;
        private final String owner;
        private final String contentType;
        private final Long version;


        public String getSchemaId() {
            return schemaId;
        }

        /**
         * The result must be kept: calling a setter without using the returned Constraint has no
         * effect.
         */
        public Constraint setSchemaId(String schemaId) {
            Preconditions.checkNotNull(schemaId, "schemaId");
            return new Constraint(schemaId, itemId, owner, contentType, version);
        }

        public String getItemId() {
            return itemId;
        }

        public Constraint setItemId(String itemId) {
            Preconditions.checkNotNull(itemId, "itemId");
            return new Constraint(schemaId, itemId, owner, contentType, version);
        }

        public String getOwner() {
            return owner;
        }

        public Constraint setOwner(String owner) {
            Preconditions.checkNotNull(owner, "owner");
            return new Constraint(schemaId, itemId, owner, contentType, version);
        }

        public String getContentType() {
            return contentType;
        }

        public Constraint setContentType(String contentType) {
            Preconditions.checkNotNull(contentType, "contentType");
            return new Constraint(schemaId, itemId, owner, contentType, version);
        }

        public Long getVersion() {
            return version;
        }

        public Constraint setVersion(Long version) {
            Preconditions.checkNotNull(version, "version");
            return new Constraint(schemaId, itemId, owner, contentType, version);
        }

        /**
         * Only the no-argument constructor and the setters call this, so null reaches a field only
         * through the defaults.
         */
        private Constraint(String schemaId, String itemId, String owner, String contentType, Long version) {
            this.schemaId = schemaId;
            this.itemId = itemId;
            this.owner = owner;
            this.contentType = contentType;
            this.version = version;
        }
    }
}
