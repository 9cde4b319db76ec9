/*
 * Holds an authority's identifier plus an optional description and position, assembled through a
 * mutable Builder whose build() hands its fields to a package-level constructor. The identifier is
 * stored by the IjsAuthorityRef superclass. Its final equals and hashCode use only authorityId, so
 * two authorities that differ only in description or position compare equal.
 */
package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Authority data, immutable.
 */
public final class IjsAuthority extends IjsAuthorityRef {

    private final String description;
    private final Integer position;

    public String getDescription() {
        return description;
    }

    public Integer getPosition() {
        return position;
    }

    /** Builder factory method, for {@link IjsAuthority} instances. */
    public static Builder builder() {
        return new Builder();
    }

    /** Helper for building {@link IjsAuthority} instances. */
    public static final class Builder {

        private String authorityId;
        private String description;
        private Integer position;

        public Builder copyOf(IjsAuthority authority) {
            Preconditions.checkNotNull(authority, "authority");
            this.authorityId = authority.getAuthorityId();
            this.description = authority.getDescription();
            this.position = authority.getPosition();
            return this;
        }

        public Builder identifiedBy(String authorityId) {
            // Null and empty are rejected here with IllegalArgumentException. Calling build()
            // without setting any identifier fails instead with NullPointerException from the
            // superclass constructor.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(authorityId),
                    "Null or empty 'authorityId'");
            this.authorityId = authorityId;
            return this;
        }

        public Builder identifiedBy(IjsAuthorityRef authorityRef) {
            Preconditions.checkNotNull(authorityRef, "authorityRef");
            this.authorityId = authorityRef.getAuthorityId();
            return this;
        }

        public Builder description(String description) {
            // Empty strings become null, so an unset description has only one representation.
            if (Strings.isNullOrEmpty(description)) {
                this.description = null;
            } else {
                this.description = description;
            }
            return this;
        }

        public Builder position(Integer position) {
            // Null is accepted and clears the position.
            this.position = position;
            return this;
        }

        /**
         * The identifier (authorityId) is required.
         */
        public IjsAuthority build() {
            return new IjsAuthority(this);
        }
    }

    /** Package protected constructor, for the internal builder. */
    IjsAuthority(Builder b) {
        // The superclass rejects a null authorityId, which is how the required identifier is
        // enforced.
        super(b.authorityId);

        this.description = b.description;
        this.position = b.position;
    }
}
