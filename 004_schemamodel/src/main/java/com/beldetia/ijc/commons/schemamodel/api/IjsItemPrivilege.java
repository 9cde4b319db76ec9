package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Immutable privilege of one authority on one item. Equality covers the item ref, authority ref
 * and privilege id, so the same privilege on two items gives two distinct values.
 */
public final class IjsItemPrivilege {

    /* Getters */
    public IjsItemRef getItemRef() {
        return itemRef;
    }

    public IjsAuthorityRef getAuthorityRef() {
        return authorityRef;
    }

    public String getPrivilegeId() {
        return privilegeId;
    }

    /**
     * Standard 7/43 field combination. It agrees with equals by using the same three fields and
     * tolerating nulls the same way.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 43 * hash + (this.itemRef      != null ? this.itemRef.hashCode()      : 0);
        hash = 43 * hash + (this.authorityRef != null ? this.authorityRef.hashCode() : 0);
        hash = 43 * hash + (this.privilegeId  != null ? this.privilegeId.hashCode()  : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IjsItemPrivilege other = (IjsItemPrivilege) obj;
        if (this.itemRef != other.itemRef && (this.itemRef == null || !this.itemRef.equals(other.itemRef))) {
            return false;
        }
        if (this.authorityRef != other.authorityRef && (this.authorityRef == null || !this.authorityRef.equals(other.authorityRef))) {
            return false;
        }
        if ((this.privilegeId == null) ? (other.privilegeId != null) : !this.privilegeId.equals(other.privilegeId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Dereferences both refs directly, unlike equals and hashCode. Built instances always have
        // an item ref because IjsItemRef.get rejects null identifiers.
        return MoreObjects.toStringHelper(this)
                .add("schemaId",    itemRef.getSchemaId())
                .add("itemId",      itemRef.getItemId())
                .add("authorityId", authorityRef.getAuthorityId())
                .add("privilegeId", privilegeId)
                .toString();
    }

    /* Factory methods */
    public static Builder builder() {
        return new Builder();
    }

    /* Builder class */
    public static class Builder {

        /**
         * Copies data from another {@code IjsItemPrivilege}.
         * @param privilege privilege whose data will be set to this
         * {@code Builder} object.
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code privilege} is null.
         */
        public Builder copyOf(IjsItemPrivilege privilege) {
            Preconditions.checkNotNull(privilege, "privilege");
            // Copies identifiers rather than refs. build() resolves them again through the static
            // get factories.
            this.schemaId    = privilege.getItemRef().getSchemaId();
            this.itemId      = privilege.getItemRef().getItemId();
            this.authorityId = privilege.getAuthorityRef().getAuthorityId();
            this.privilegeId = privilege.getPrivilegeId();
            return this;
        }

        /**
         * Sets an {@code IjsItemRef} object to identify the item whose
         * privileges are being built.
         * @param itemRef item reference
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code itemRef} is null.
         */
        public Builder forItem(IjsItemRef itemRef) {
            Preconditions.checkNotNull(itemRef, "itemRef");
            this.schemaId = itemRef.getSchemaId();
            this.itemId   = itemRef.getItemId();
            return this;
        }

        /**
         * Sets {@code schemaId} and {@code itemId} to identify the item whose
         * privileges are being built.
         * @param schemaId schema id
         * @param itemId item id
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if either {@code schemaId} or
         * {@code itemId} is null or empty.
         */
        public Builder forItem(String schemaId, String itemId) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaId), "Null or empty 'schemaId'");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(itemId), "Null or empty 'itemId'");
            this.schemaId = schemaId;
            this.itemId   = itemId;
            return this;
        }

        /**
         * Sets {@code IjsAuthorityRef} to identify the authority whose privilege
         * is being built.
         * @param authorityRef authority reference
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code authorityRef} is null.
         */
        public Builder forAuthority(IjsAuthorityRef authorityRef) {
            Preconditions.checkNotNull(authorityRef, "authorityRef");
            this.authorityId = authorityRef.getAuthorityId();
            return this;
        }

        /**
         * Sets {@code authorityId} to identify the authority whose privilege
         * is being built.
         * @param authorityId authority identifier
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if {@code authorityId} is null or
         * empty.
         */
        public Builder forAuthority(String authorityId) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(authorityId), "Null or empty 'authorityId'");
            this.authorityId = authorityId;
            return this;
        }

        /**
         * Sets privilege identifier.
         * @param privilegeId privilege identifier
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if {@code privilegeId} is null or
         * empty.
         */
        public Builder privilege(String privilegeId) {
            // Empty ids are rejected only in the builder setters. build() itself checks for null
            // only.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(privilegeId),    "Null or empty 'privilegeId'");
            this.privilegeId = privilegeId;
            return this;
        }

        /**
         * Creates a new {@code IjsItemPrivilege}.
         * @return new {@code IjsItemPrivilege}.
         * @throws NullPointerException if privilege identifier or item
         * identifiers (schema and item identifiers) aren't all set.
         */
        public IjsItemPrivilege build() {
            return new IjsItemPrivilege(this);
        }

        /* Attributes */
        private String schemaId;
        private String itemId;
        private String authorityId;
        private String privilegeId;
    }

    private final IjsItemRef   itemRef;
    private final IjsAuthorityRef authorityRef;
    private final String       privilegeId;

    /**
     * Package private constructor used by the {@code Builder}.
     * @param builder builder holding the privilege data
     */
    IjsItemPrivilege(Builder builder) {
        // The item ref is resolved first, so a missing schemaId or itemId fails with
        // NullPointerException before privilegeId is checked.
        this.itemRef      = IjsItemRef.get(builder.schemaId, builder.itemId);
        this.authorityRef = IjsAuthorityRef.get(builder.authorityId);
        this.privilegeId  = Preconditions.checkNotNull(builder.privilegeId,  "privilegeId");
    }
}
