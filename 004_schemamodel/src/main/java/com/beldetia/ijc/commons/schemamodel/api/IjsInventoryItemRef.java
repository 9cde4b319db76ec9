/*
 * Identifies an inventory item by combining an IjsItemRef for schema and item, an optional
 * IjsUserRef owner in the same schema, and a content type string. The static get factory first
 * constructs a fresh instance, so the constructor's null checks run, and then hands it to a
 * RefCache. Equality and hashing cover all three parts and are final, so subclasses such as
 * IjsInventoryItem cannot add their own fields to them.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Immutable reference to one inventory item. Instances are cached.
 */
public class IjsInventoryItemRef {

    private final IjsItemRef schemaItemRef;

    public final IjsItemRef getSchemaItem() {
        return schemaItemRef;
    }

    private final IjsUserRef ownerRef;

    public final IjsUserRef getOwner() {
        return ownerRef;
    }

    private final String contentType;

    public final String getType() {
        return contentType;
    }

    /** Package protected constructor, for building API object instances. */
    IjsInventoryItemRef(String schemaId, String itemId, String username, String contentType) {
        Preconditions.checkNotNull(schemaId, "schemaId");
        Preconditions.checkNotNull(itemId, "itemId");
        Preconditions.checkNotNull(contentType, "contentType");

        this.schemaItemRef = IjsItemRef.get(schemaId, itemId);
        // The owner ref is built from the item's schemaId. For example, get("s", "i", "", "t") and
        // get("s", "i", null, "t") both yield a null owner and are equal.
        this.ownerRef = Strings.isNullOrEmpty(username) ? null : IjsUserRef.get(schemaId, username);
        this.contentType = contentType;
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        // Only ownerRef can be null after construction. A null owner contributes 0, giving
        // 19*(19*(19*7 + itemHash) + 0) + typeHash.
        hash = 19 * hash + (this.schemaItemRef != null ? this.schemaItemRef.hashCode() : 0);
        hash = 19 * hash + (this.ownerRef != null ? this.ownerRef.hashCode() : 0);
        hash = 19 * hash + (this.contentType != null ? this.contentType.hashCode() : 0);
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The instanceof test accepts subclasses, so an IjsInventoryItem equals a plain ref with
        // the same item, owner and type.
        if (!(obj instanceof IjsInventoryItemRef)) {
            return false;
        }
        final IjsInventoryItemRef other = (IjsInventoryItemRef) obj;
        if ((this.schemaItemRef == null) ? (other.schemaItemRef != null) : !this.schemaItemRef.equals(other.schemaItemRef)) {
            return false;
        }
        if ((this.ownerRef == null) ? (other.ownerRef != null) : !this.ownerRef.equals(other.ownerRef)) {
            return false;
        }
        if ((this.contentType == null) ? (other.contentType != null) : !this.contentType.equals(other.contentType)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper(this)
                .add("schemaItemRef", schemaItemRef)
                .add("ownerRef", ownerRef)
                .add("contentType", contentType)
                .toString();
    }

    /**
     * Creates an immutable inventory ref for the schemaId, itemId, username and
     * type.
     *
     * @param schemaId    schema's identifier
     * @param itemId      item's identifier within the schema
     * @param username    could be empty for an item without owner
     * @param contentType the item's type
     * @return an immutable object
     */
    public static IjsInventoryItemRef get(String schemaId, String itemId, String username, String contentType) {
        return CACHE.getOrCache(new IjsInventoryItemRef(schemaId, itemId, username, contentType));
    }

    private static final RefCache<IjsInventoryItemRef> CACHE = new RefCache<IjsInventoryItemRef>();
}
