package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Immutable reference to the system-defined roles or authorities.
 */
public class IjsAuthorityRef {

    /** System-wide authority identifier. */
    private final String authorityId;

    /** Package protected constructor, for building API object instances. */
    IjsAuthorityRef(String authorityId) {
        // Null is rejected with NullPointerException, but an empty id is accepted here.
        this.authorityId = Preconditions.checkNotNull(authorityId, "authorityId");
    }

    public final String getAuthorityId() {
        return authorityId;
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        // With a non-null id, the hash is 19 * 7 + authorityId.hashCode(), which is 133 plus the
        // string hash.
        hash = 19 * hash + (this.authorityId != null ? this.authorityId.hashCode() : 0);
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // instanceof admits subclasses, so an IjsAuthority equals a plain IjsAuthorityRef with the
        // same id.
        if (!(obj instanceof IjsAuthorityRef)) {
            return false;
        }
        final IjsAuthorityRef other = (IjsAuthorityRef) obj;
        if ((this.authorityId == null) ? (other.authorityId != null)
                : !this.authorityId.equals(other.authorityId)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper(this)
                .add("authorityId", authorityId)
                .toString();
    }

    /**
     * Creates an immutable authority ref for the authorityId.
     *
     * @param authorityId authority's identifier
     * @return an immutable object
     */
    public static IjsAuthorityRef get(String authorityId) {
        // A new ref is built on every call, so the null check runs before the cache is consulted.
        // The instance returned comes from CACHE.
        return CACHE.getOrCache(new IjsAuthorityRef(authorityId));
    }

    /**
     * Set during class initialization, before get() can run from outside the class.
     */
    private static final RefCache<IjsAuthorityRef> CACHE = new RefCache<IjsAuthorityRef>();
}
