package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.UUID;

/**
 * Value reference to a schema item, identified only by schema id and item id. equals, hashCode and
 * toString are final, so subclasses such as IjsItem keep this identity.
 */
public class IjsItemRef {

    /**
     * Returns the identifier of the IJS schema.
     *
     * @return schema identifier
     */
    public final String getSchemaId() {
        return schemaId;
    }

    /**
     * Returns the identifier for the schema item.
     *
     * @return item id
     */
    public final String getItemId() {
        return itemId;
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        hash = 19 * hash + (this.schemaId != null ? this.schemaId.hashCode() : 0);
        hash = 19 * hash + (this.itemId   != null ? this.itemId.hashCode()   : 0);
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Uses instanceof instead of a class comparison, so an IjsItem and a plain IjsItemRef with
        // the same identifiers are equal.
        if (!(obj instanceof IjsItemRef)) {
            return false;
        }
        final IjsItemRef other = (IjsItemRef) obj;
        if ((this.schemaId == null) ? (other.schemaId != null) : !this.schemaId.equals(other.schemaId)) {
            return false;
        }
        if ((this.itemId == null) ? (other.itemId != null) : !this.itemId.equals(other.itemId)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper(this)
                .add("schemaId", schemaId)
                .add("itemId", itemId)
                .toString();
    }

    /**
     * Creates a new item reference if does not find already cached one.
     *
     * @param schemaId identifier of the schema where this item resides
     * @param itemId item identifier
     * @return an item reference
     * @throws NullPointerException if either {@code schemaId} or
     * {@code itemId} is null
     */
    public static IjsItemRef get(String schemaId, String itemId) {
        // The new instance is created first so its null checks always run. The returned object may
        // be an earlier cached equal reference, so compare refs with equals, not ==.
        return CACHE.getOrCache(new IjsItemRef(schemaId, itemId));
    }

    /**
     * Creates a new item reference with a generated identifier, used as both
     * schema and item identifier.
     * @return a new item reference
     */
    public static IjsItemRef generate() {
        // The same generated value serves as both schema and item identifier.
        String uuid = createGuid();
        return get(uuid, uuid);
    }

    /**
     * Creates a new item reference with a generated identifier in the given
     * schema.
     * @param schemaId identifier of the schema
     * @return a new item reference
     */
    public static IjsItemRef generate(String schemaId) {
        return get(schemaId, createGuid());
    }

    // reference cache
    private static final RefCache<IjsItemRef> CACHE = new RefCache<>();

    /* Attributes */
    private final String schemaId;
    private final String itemId;

    IjsItemRef(String schemaId, String itemId) {
        Preconditions.checkNotNull(schemaId, "schemaId");
        Preconditions.checkNotNull(itemId, "itemId");
        this.schemaId = schemaId;
        this.itemId = itemId;
    }

    private static String createGuid() {
        // A UUID with its four dashes removed is 32 hex characters. Upper-casing uses a fixed
        // locale so the result does not depend on the default locale.
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase(Locale.ENGLISH);
    }
}
