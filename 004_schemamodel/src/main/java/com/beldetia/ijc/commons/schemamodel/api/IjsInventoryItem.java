/*
 * Describes an inventory item by its schema/item identity, optional owner and content type,
 * inherited from IjsInventoryItemRef, plus description, mimetype and content strings. Instances
 * are assembled by the mutable Builder: set an identity and a type, optionally set the rest, then
 * call build(). build() passes identity, owner and type to the superclass constructor and keeps
 * the other three fields here. Because equals and hashCode are final in the superclass, two items
 * with the same identity, owner and type compare equal even if their description, mimetype or
 * content differ.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Inventory item, immutable.
 */
public final class IjsInventoryItem extends IjsInventoryItemRef {

    private final String description;
    private final String mimetype;
    private final String content;

    public String getDescription() {
        return description;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getContent() {
        return content;
    }

    /** Builder factory method, for {@link IjsInventoryItem} instances. */
    public static Builder builder() {
        return new Builder();
    }

    /** Helper for building {@link IjsInventoryItem} instances. */
    public static final class Builder {

        private String schemaId, itemId, ownerUsername, type;
        private String description, mimetype, content;

        public Builder copyOf(IjsInventoryItem item) {
            Preconditions.checkNotNull(item, "item");

            this.schemaId = item.getSchemaItem().getSchemaId();
            this.itemId = item.getSchemaItem().getItemId();
            // An ownerless item has a null owner ref, so the username is read only when present.
            // The owner's schema is not copied because the superclass rebuilds the owner ref from
            // the item's schemaId.
            this.ownerUsername = item.getOwner() == null ? null : item.getOwner().getUsername();
            this.type = item.getType();

            this.description = item.getDescription();
            this.mimetype = item.getMimetype();
            this.content = item.getContent();

            return this;
        }

        public Builder identifiedBy(String schemaId, String itemId) {
            // Both parts must be non-empty here. Skipping identifiedBy entirely leaves them null,
            // and build() then fails with NullPointerException in the superclass.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaId),
                    "Null or empty 'schemaId'");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(itemId),
                    "Null or empty 'itemId'");

            this.schemaId = schemaId;
            this.itemId = itemId;
            return this;
        }

        public Builder identifiedBy(IjsItemRef itemRef) {
            Preconditions.checkNotNull(itemRef, "itemRef");

            this.schemaId = itemRef.getSchemaId();
            this.itemId = itemRef.getItemId();
            return this;
        }

        /**
         * A null or empty username leaves the item without an owner.
         *
         * @param username owner's username (user name within the given schema)
         * @return the builder
         */
        public Builder owner(String username) {
            // Only the username is stored. Its IjsUserRef is created in the superclass with the
            // item's schemaId, so the owner is always scoped to the item's own schema.
            if (Strings.isNullOrEmpty(username)) {
                this.ownerUsername = null;
            } else {
                this.ownerUsername = username;
            }
            return this;
        }

        public Builder type(String type) {
            // Unlike the optional fields, an empty type is an error rather than being stored as
            // null. A type that is never set makes build() fail with NullPointerException.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(type),
                    "Null or empty 'type'");
            this.type = type;
            return this;
        }

        public Builder description(String description) {
            if (Strings.isNullOrEmpty(description)) {
                this.description = null;
            } else {
                this.description = description;
            }
            return this;
        }

        public Builder mimetype(String mimetype) {
            if (Strings.isNullOrEmpty(mimetype)) {
                this.mimetype = null;
            } else {
                this.mimetype = mimetype;
            }
            return this;
        }

        public Builder content(String content) {
            if (Strings.isNullOrEmpty(content)) {
                this.content = null;
            } else {
                this.content = content;
            }
            return this;
        }

        /**
         * The identifier (schemaId/itemId) and the type are required. Empty
         * description, mimetype or content values are kept as null.
         */
        public IjsInventoryItem build() {
            return new IjsInventoryItem(this);
        }
    }

    /** Package protected constructor, for the internal builder. */
    IjsInventoryItem(Builder b) {
        super(b.schemaId, b.itemId, b.ownerUsername, b.type);

        this.description = b.description;
        this.mimetype = b.mimetype;
        this.content = b.content;
    }
}
