package com.beldetia.ijc.commons.schemamodel.spi;

import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Storage API for primary items. loadItemRefs and loadItems take the same Constraint; the first
 * returns only references.
 */
public interface IjsItemsProvider {

    /**
     * Load ids of all schemas in the storage.
     *
     * @return Schema ids.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    Iterable<? extends String> loadSchemaIds() throws IjsStorageAccessException;

    /**
     * Load references of primary items that satisfy the given constraint.
     *
     * @param constraint Which items to load.
     * @return Matching items.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    Iterable<? extends IjsItemRef> loadItemRefs(Constraint constraint) throws IjsStorageAccessException;

    /**
     * Load primary items that satisfy the given constraint.
     *
     * @param constraint Which items to load.
     * @return Matching items.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    Iterable<? extends IjsItem> loadItems(Constraint constraint) throws IjsStorageAccessException;

    /**
     * Save and update primary items.
     *
     * @param created New items to be saved.
     * @param updated New versions of old items.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void saveItems(List<? extends IjsItem> created, List<? extends IjsItem> updated) throws IjsStorageAccessException;

    /**
     * Delete primary items.
     *
     * @param refs Which items to delete.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    void deleteItems(List<? extends IjsItemRef> refs) throws IjsStorageAccessException;

    /**
     * Find out if the state of the primary items in the storage are different than the given version.
     * The scope of the query can be constrained.
     *
     * @param constraint Which items or schemas to query.
     * @return <code>true</code> if the given items or the items provided by the given schemas in the storage are
     * different than the given version; <code>false</code> otherwise.
     * @throws IjsStorageAccessException If the access to the storage fails.
     */
    boolean detectChanges(Constraint constraint) throws IjsStorageAccessException;

    /**
     * Represents a constraint that can be applied when querying primary items.
     */
    public static final class Constraint {

        /**
         * All fields are null. It is shared because setters never modify it.
         */
        public static final Constraint EMPTY = new Constraint();

        public Constraint() {
            // Delegates to the private constructor with every criterion null.
            this(null, null, null, null);
        }

        private final String schemaId;
        private final String itemId;
        private final String category;
        private final Long version;


        public String getSchemaId() {
            return schemaId;
        }

        /**
         * Setters return a new Constraint and leave this one unchanged, so calls must be chained
         * or their results reassigned. For example, EMPTY.setSchemaId("a").setCategory("b") sets
         * both fields, and EMPTY stays empty.
         */
        public Constraint setSchemaId(String schemaId) {
            Preconditions.checkNotNull(schemaId, "schemaId");
            return new Constraint(schemaId, itemId, category, version);
        }

        public String getItemId() {
            return itemId;
        }

        public Constraint setItemId(String itemId) {
            Preconditions.checkNotNull(itemId, "itemId");
            return new Constraint(schemaId, itemId, category, version);
        }

        public String getCategory() {
            return category;
        }

        public Constraint setCategory(String category) {
            Preconditions.checkNotNull(category, "category");
            return new Constraint(schemaId, itemId, category, version);
        }

        public Long getVersion() {
            return version;
        }

        /**
         * Given the detectChanges contract, this is the version that the stored items are compared
         * against. Null is rejected, so the version can only be left unset by never calling this.
         */
        public Constraint setVersion(Long version) {
            Preconditions.checkNotNull(version, "version");
            return new Constraint(schemaId, itemId, category, version);
        }

        /**
         * When adding a field, extend this constructor and every setter call, or the setters will
         * drop the new field.
         */
        private Constraint(String schemaId, String itemId, String category, Long version) {
            this.schemaId = schemaId;
            this.itemId = itemId;
            this.category = category;
            this.version = version;
        }
    }
}
