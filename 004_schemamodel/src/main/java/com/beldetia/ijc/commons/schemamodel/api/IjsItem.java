package com.beldetia.ijc.commons.schemamodel.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable snapshot of a schema item, created only through Builder because the constructor is
 * package-private. equals and hashCode are final in IjsItemRef and compare only the schema and
 * item identifiers, so two items with different names or content are still equal. Use identicalTo
 * to compare all data.
 */
public final class IjsItem extends IjsItemRef {

    /**
     * Returns item name (caption).
     * @return item name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns item description (tooltip text).
     * @return item description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns item position.
     * @return item position
     */
    public Integer getPosition() {
        return position;
    }

    /**
     * Returns item category.
     * @return item category
     */
    public String getCategory() {
        return category;
    }

    /**
     * Returns reference to parent item. May be null, if item has no parent.
     * @return reference to parent item or null
     */
    public IjsItemRef getParentItemRef() {
        return parentRef;
    }

    /**
     * Item owner. May be null, if the item has no owner.
     * @return item owner or null
     */
    public IjsUserRef getOwner() {
        return owner;
    }

    /**
     * Content type of this item.
     * @return content type of this item
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns item content.
     * @return item content
     */
    public String getContent() {
        // The supplier may be lazy and is invoked on every call. For the categories handled by
        // fixItemIdInContents it has already been read once during construction. Empty string
        // content is stored as null, so this returns null rather than "".
        return content == null ? null : content.get();
    }

    /**
     * Item privileges of the given authorities, or all privileges if no
     * authority is given.
     * @param authorityRef authorities whose privileges are returned
     * @return item privileges
     */
    public Iterable<? extends IjsItemPrivilege> getPrivileges(IjsAuthorityRef... authorityRef) {
        return getPrivileges(Arrays.asList(authorityRef));
    }

    /**
     * An empty argument returns every privilege of every authority. Otherwise it returns the union
     * for the given authorities, deduplicated by the set. An authority with no privileges adds
     * nothing, so unknown refs give an empty result rather than an error.
     */
    public Iterable<? extends IjsItemPrivilege> getPrivileges(Iterable<? extends IjsAuthorityRef> authorityRefs) {
        if (Iterables.isEmpty(authorityRefs)) {
            // The stored sets are immutable, so a concatenated view needs no copy.
            return Iterables.concat(this.privileges.values());
        }

        ImmutableSet.Builder<IjsItemPrivilege> b = ImmutableSet.<IjsItemPrivilege>builder();
        for (IjsAuthorityRef ref : authorityRefs) {
            Set<IjsItemPrivilege> authorityPrivs = this.privileges.get(ref);
            if (authorityPrivs != null) {
                b.addAll(authorityPrivs);
            }
        }
        return b.build();
    }

    /**
     * Checks if this item contains the same data as another, that is, all fields
     * as well as privileges and content are equal.
     * @param other item to compare to.
     * @return true if {@code this} and {@code other} have identical properties,
     * false otherwise
     */
    public boolean identicalTo(IjsItem other) {
        // This first check compares only the identifiers. A null other fails here, before any
        // other.field is dereferenced. Content is compared by value, which invokes both suppliers.
        return Objects.equal(this, other)
                && Objects.equal(this.name, other.name)
                && Objects.equal(this.description, other.description)
                && Objects.equal(this.position, other.position)
                && Objects.equal(this.category, other.category)
                && Objects.equal(this.parentRef, other.parentRef)
                && Objects.equal(this.owner, other.owner)
                && Objects.equal(this.privileges, other.privileges)
                && Objects.equal(this.contentType, other.contentType)
                && Objects.equal(this.content == null ? null : this.content.get(),
                                 other.content == null ? null : other.content.get());
    }

    /**
     * Returns initialized {@code Builder}.
     * @return new Builder object
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@code IjsItem} objects.
     * <p>Each setter call overrides an existing value of the identical
     * property. {@code position}, {@code category} and {@code contentType}
     * must be set when {@code build()} method is invoked.
     */
    public static final class Builder {

        /**
         * Result copies schema and item identifiers as well as name,
         * description, position, category, parent, owner, content type,
         * supplier of the given {@code item} and its item privileges.
         * @param item item whose properties are to be copied
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code item} is null
         */
        public Builder copyOf(IjsItem item) {
            Preconditions.checkNotNull(item, "item");

            this.schemaId      = item.getSchemaId();
            this.itemId        = item.getItemId();
            this.name          = item.getName();
            this.description   = item.getDescription();
            this.position      = item.getPosition();
            this.category      = item.getCategory();
            // The parent schema id is cleared in both branches. The constructor always rebuilds
            // the parent under this builder's schemaId, so only the parent item id is kept. A
            // later identifiedBy with another schema moves the parent along with it.
            if (item.getParentItemRef() != null) {
                this.parentItemSchemaId = null;
                this.parentItemItemId   = item.getParentItemRef().getItemId();
            } else {
                this.parentItemSchemaId = null;
                this.parentItemItemId   = null;
            }
            // Only the username is kept. The constructor recreates the owner ref in the builder's
            // schema.
            this.ownerUsername = item.getOwner() == null ? null : item.getOwner().getUsername();
            this.contentType   = item.getContentType();
            // The supplier is shared rather than read, so copying does not load lazy content.
            this.content       = item.content;

            // copy privileges
            this.privileges.clear();
            // Existing builder privileges are replaced, not merged. Keys hold only authority and
            // privilege ids, so the constructor rebinds them to whatever item identifiers the
            // builder ends up with.
            for (IjsItemPrivilege privilege : item.getPrivileges()) {
                this.privileges.add(PrivilegeKey.of(privilege.getAuthorityRef().getAuthorityId(), privilege.getPrivilegeId()));
            }

            return this;
        }

        /**
         * Identifies the item being built by their schema and item identifiers.
         * @param schemaId the schema identifier
         * @param itemId the item identifier
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if either {@code schemaId} or {@code itemId}
         * is null or empty.
         */
        public Builder identifiedBy(String schemaId, String itemId) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaId), "Null or empty 'schemaId'");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(itemId), "Null or empty 'itemId'");
            this.schemaId = schemaId;
            this.itemId   = itemId;
            return this;
        }

        /**
         * Identifies the item being built by their schema and item identifiers.
         * @param itemRef a reference to the item
         * @return this {@code Builder} object
         * @throws NullPointerException {@code itemRef} is null
         */
        public Builder identifiedBy(IjsItemRef itemRef) {
            Preconditions.checkNotNull(itemRef, "itemRef");
            this.schemaId = itemRef.getSchemaId();
            this.itemId   = itemRef.getItemId();
            return this;
        }

        /**
         * Sets item name (caption).
         * @param name item name
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if {@code name} is null or empty
         */
        public Builder name(String name) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Null or empty 'name'");
            this.name = name;
            return this;
        }

        /**
         * Sets item description (tooltip text).
         * <p>If {@code description} is null or empty, existing value (if any)
         * will be removed from the builder.
         * @param description description
         * @return this {@code Builder} object
         */
        public Builder description(String description) {
            if (Strings.isNullOrEmpty(description)) {
                this.description = null;
            } else {
                this.description = description;
            }
            return this;
        }

        /**
         * Sets item position.
         * @param position item position
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code position} is null
         */
        public Builder position(Integer position) {
            this.position = Preconditions.checkNotNull(position, "position");
            return this;
        }

        /**
         * Sets item category.
         * @param category item category
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if {@code category} is null or empty
         */
        public Builder category(String category) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(category), "Null or empty 'category'");
            this.category = category;
            return this;
        }

        /**
         * Sets parent item identifier. May be null, if the builder results has
         * no parent.
         * @param parentItemId parent item identifier, optional
         * @return this {@code Builder} object
         */
        public Builder parentItemId(String parentItemId) {
            // A parent given by id carries no schema of its own. It always takes the item's schema
            // at build time.
            this.parentItemSchemaId = null;
            if (Strings.isNullOrEmpty(parentItemId)) {
                this.parentItemItemId = null;
            } else {
                this.parentItemItemId = parentItemId;
            }
            return this;
        }

        /**
         * Sets reference to parent item.
         * @param parentItemRef reference to parent item
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code parentItemRef} is null
         */
        public Builder parent(IjsItemRef parentItemRef) {
            Preconditions.checkNotNull(parentItemRef, "parentItemRef");
            // The schema check can run here only if identifiedBy came first. Otherwise the
            // constructor repeats it at build time.
            if (schemaId != null) {
                Preconditions.checkArgument(schemaId.equals(parentItemRef.getSchemaId()),
                                            "Won't use parent from different schema: Schema Id = %s, Parent Schema Id = %s",
                                            schemaId, parentItemRef.getSchemaId());
            }
            this.parentItemSchemaId = parentItemRef.getSchemaId();
            this.parentItemItemId   = parentItemRef.getItemId();
            return this;
        }

        /**
         * Sets item owner username. May be null or empty, if the owner is
         * absent.
         * @param username owner username, optional
         * @return this {@code Builder} object
         */
        public Builder owner(String username) {
            if (Strings.isNullOrEmpty(username)) {
                this.ownerUsername = null;
            } else {
                this.ownerUsername = username;
            }
            return this;
        }

        /**
         * Sets content type and already loaded content from a string.
         * @param contentType type of the content
         * @param content item content, null or empty for no content
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if {@code contentType} is null or
         * empty.
         */
        public Builder content(String contentType, String content) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(contentType), "Null or empty 'contentType'");
            this.contentType = contentType;
            // Empty content counts as no content, while contentType is still required and set.
            if (Strings.isNullOrEmpty(content)) {
                this.content = null;
            } else {
                this.content = Suppliers.ofInstance(content);
            }
            return this;
        }

        /**
         * Sets content type along with the item content supplier.
         * @param contentType type of the content
         * @param content supplier of item content
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if {@code contentType} is null or
         * empty.
         */
        public Builder content(String contentType, Supplier<String> content) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(contentType), "Null or empty 'contentType'");
            this.contentType = contentType;
            // A null supplier clears the content but keeps the required contentType.
            if (content == null) {
                this.content = null;
            } else {
                this.content = content;
            }
            return this;
        }

        /**
         * Adds a privilege for an authority.
         * @param authorityId authority identifier
         * @param privilegeId privilege identifier
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if either {@code authorityId} or
         * {@code privilegeId} is null or empty.
         */
        public Builder addPrivilege(String authorityId, String privilegeId) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(authorityId), "Null or empty 'authorityId'");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(privilegeId), "Null or empty 'privilegeId'");
            // The set ignores duplicates, so adding the same pair twice keeps one privilege.
            // Removing a pair that was never added does nothing.
            this.privileges.add(PrivilegeKey.of(authorityId, privilegeId));
            return this;
        }

        /**
         * Adds a privilege for an authority.
         * @param authorityRef reference to the authority
         * @param privilegeId privilege identifier
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code authorityRef} is null
         * @throws IllegalArgumentException if {@code privilegeId} is null or
         * empty.
         */
        public Builder addPrivilege(IjsAuthorityRef authorityRef, String privilegeId) {
            Preconditions.checkNotNull(authorityRef, "authorityRef");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(privilegeId), "Null or empty 'privilegeId'");
            this.privileges.add(PrivilegeKey.of(authorityRef.getAuthorityId(), privilegeId));
            return this;
        }

        /**
         * Removes a privilege for an authority.
         * @param authorityId authority identifier
         * @param privilegeId privilege identifier
         * @return this {@code Builder} object
         * @throws IllegalArgumentException if either {@code authorityId} or
         * {@code privilegeId} is null or empty.
         */
        public Builder removePrivilege(String authorityId, String privilegeId) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(authorityId), "Null or empty 'authorityId'");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(privilegeId), "Null or empty 'privilegeId'");
            this.privileges.remove(PrivilegeKey.of(authorityId, privilegeId));
            return this;
        }

        /**
         * Removes a privilege for an authority.
         * @param authorityRef reference to an authority
         * @param privilegeId privilege identifier
         * @return this {@code Builder} object
         * @throws NullPointerException if {@code authorityRef} is null
         * @throws IllegalArgumentException if {@code privilegeId} is null or
         * empty.
         */
        public Builder removePrivilege(IjsAuthorityRef authorityRef, String privilegeId) {
            Preconditions.checkNotNull(authorityRef, "authorityRef");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(privilegeId), "Null or empty 'privilegeId'");
            this.privileges.remove(PrivilegeKey.of(authorityRef.getAuthorityId(), privilegeId));
            return this;
        }

        /**
         * Creates an {@code IjsItem} object from this {@code Builder} object.
         * @return new {@code IjsItem} object
         * @throws NullPointerException if {@code schemaId}, {@code itemId},
         * {@code position}, {@code category} or {@code contentType} is null
         */
        public IjsItem build() {
            // All validation happens in the constructor. name and description may stay null.
            // Missing schemaId or itemId fail in the IjsItemRef constructor.
            return new IjsItem(this);
        }

        private String schemaId;
        private String itemId;
        private String name;
        private String description;
        private Integer position;
        private String category;
        private String parentItemSchemaId;
        private String parentItemItemId;
        private String ownerUsername;
        private String contentType;
        private Supplier<String> content;
        /**
         * The hash set deduplicates (authority, privilege) pairs. Iteration order is not kept,
         * which does not matter because the result is grouped into sets.
         */
        private final Set<PrivilegeKey> privileges = Sets.newHashSet();
    }

    /* Attributes */
    private final String                    name;
    private final String                    description;
    private final Integer                   position;
    private final String                    category;
    private final IjsItemRef                parentRef;
    private final IjsUserRef                owner;
    private final String                    contentType;
    private final Supplier<String>          content;
    private final ImmutableMap<IjsAuthorityRef, ImmutableSet<IjsItemPrivilege>> privileges;

    IjsItem(IjsItem.Builder builder) {
        // This throws NullPointerException for a missing schemaId or itemId before any check below
        // runs.
        super(builder.schemaId, builder.itemId);

        this.name        = builder.name;
        this.description = builder.description;
        this.position    = Preconditions.checkNotNull(builder.position,     "position");
        this.category    = Preconditions.checkNotNull(builder.category,     "category");

        if (builder.parentItemItemId != null) {
            if (builder.parentItemSchemaId != null) {
                // This repeats the check in parent() for the case where parent() was called before
                // identifiedBy. A parent set through copyOf or parentItemId has a null schema and
                // skips it.
                Preconditions.checkArgument(builder.schemaId.equals(builder.parentItemSchemaId),
                                            "Won't use parent from different schema: Schema Id = %s, Parent Schema Id = %s",
                                            builder.schemaId, builder.parentItemSchemaId);
            }
            this.parentRef = IjsItemRef.get(builder.schemaId,
                                            builder.parentItemItemId);
        } else {
            this.parentRef = null;
        }

        // The owner ref always uses the item's own schema.
        this.owner       = builder.ownerUsername == null ? null : IjsUserRef.get(builder.schemaId, builder.ownerUsername);

        this.contentType = Preconditions.checkNotNull(builder.contentType, "contentType");

        // category is already verified non-null above, and the fix branches on it. The item id is
        // passed so that an id embedded in the content matches this item.
        this.content     = fixItemIdInContents(builder.content, builder.itemId, builder.category);

        // create item privileges
        Map<IjsAuthorityRef, ImmutableSet.Builder<IjsItemPrivilege>> map
                = Maps.<IjsAuthorityRef, ImmutableSet.Builder<IjsItemPrivilege>>newHashMap();
        // Each privilege is bound to this item's identifiers, never to those of an item it was
        // copied from. Grouping by authority supports the per-authority lookup in getPrivileges.
        for (PrivilegeKey key : builder.privileges) {
            IjsAuthorityRef authRef = IjsAuthorityRef.get(key.getAuthorityId());
            ImmutableSet.Builder<IjsItemPrivilege> set = map.get(authRef);
            if (set == null) {
                set = ImmutableSet.<IjsItemPrivilege>builder();
                map.put(authRef, set);
            }

            IjsItemPrivilege itemPrivilege = IjsItemPrivilege.builder()
                    .forItem(builder.schemaId, builder.itemId)
                    .forAuthority(authRef)
                    .privilege(key.getPrivilegeId())
                    .build();
            set.add(itemPrivilege);
        }

        // Freezing happens in a second pass because the set builders must collect everything
        // first. Authority order follows HashMap iteration and is unspecified.
        ImmutableMap.Builder<IjsAuthorityRef, ImmutableSet<IjsItemPrivilege>> privsBuilder
                = ImmutableMap.<IjsAuthorityRef, ImmutableSet<IjsItemPrivilege>>builder();
        for (Map.Entry<IjsAuthorityRef, ImmutableSet.Builder<IjsItemPrivilege>> entry : map.entrySet()) {
            privsBuilder.put(entry.getKey(), entry.getValue().build());
        }
        this.privileges = privsBuilder.build();
    }

    // <dbentity key="FQjDRrDdRtU4.401.483299789" id="FQjDRrDdRtU4.401.483299789" name="Item Items" /> etc..
    private static final Pattern DBIMPL_ITEM_CONTENTS_PATTERN
            = Pattern.compile("\\<(?:dbentity|data-tree|dbschema|dbfield|relationship)"
                              + "{1}\\s+(.*)(?:\\>|/\\>)",
                              Pattern.DOTALL);

    /**
     * Matches name="value" pairs. Group 2 excludes the quotes, so its bounds mark exactly the text
     * to replace. Group 1 of the pattern above is greedy with DOTALL, so it runs to the last '>'
     * in the content.
     */
    private static final Pattern XML_ATTR_PATTERN = Pattern.compile("([a-zA-Z0-9]+)\\s*=\\s*\\\"([^\\\"]*)\\\"\\s*");

    /**
     * For the five listed categories, replaces the value of the first id attribute in the first
     * matching tag with itemId. It returns the same supplier when nothing changes, and a new
     * fixed-value supplier otherwise.
     */
    @VisibleForTesting
    static Supplier<String> fixItemIdInContents(final Supplier<String> contentSupplier, final String itemId, final String category) {
        if (contentSupplier == null || !(
                "ENTITY".equals(category)
                || "DATATREE".equals(category)
                || "SCHEMA".equals(category)
                || "FIELD".equals(category)
                || "RELATIONSHIP".equals(category))) {
            return contentSupplier;
        }

        // This reads the content eagerly, so a lazy supplier is invoked once at construction for
        // these categories.
        final String content = contentSupplier.get();
        if (Strings.isNullOrEmpty(content)) {
            return contentSupplier;
        }

        final Matcher contentsMatcher = DBIMPL_ITEM_CONTENTS_PATTERN.matcher(content);
        if (!contentsMatcher.find() || contentsMatcher.groupCount() != 1) {
            return contentSupplier;
        }

        final String xmlAttrs = contentsMatcher.group(1);
        // The attribute matcher below works on the substring, so its offsets must be shifted by
        // this start to index into content.
        final int xmlAttrsOffset = contentsMatcher.start(1);
        if (Strings.isNullOrEmpty(xmlAttrs) || xmlAttrsOffset == -1) {
            return contentSupplier;
        }

        final Matcher attrsMatcher = XML_ATTR_PATTERN.matcher(xmlAttrs);
        while (attrsMatcher.find()) {
            if (attrsMatcher.groupCount() != 2) {
                continue;
            }
            final String name = attrsMatcher.group(1);
            final String value = attrsMatcher.group(2);
            // The attribute name is compared case-insensitively. Only the first id attribute is
            // examined: the loop ends here whether or not a replacement was needed.
            if ("id".equalsIgnoreCase(name)) {
                // found the ID attribute
                if (value != null && !value.equals(itemId)) {
                    final int idStart = attrsMatcher.start(2);
                    final int idEnd = attrsMatcher.end(2);
                    if (idStart != -1 && idEnd != -1) {
                        final StringBuilder sb = new StringBuilder(content.length() + itemId.length());
                        // Example: in <dbentity id="OLD" name="X"/> group 1 starts at 10 and OLD
                        // spans 4..7 within it, so content 14..17 is replaced, giving <dbentity
                        // id="NEW" name="X"/>.
                        sb.append(content.substring(0, xmlAttrsOffset + idStart)).append(itemId).append(content.substring(xmlAttrsOffset + idEnd));
                        return Suppliers.ofInstance(sb.toString());
                    }
                }
                break;
            }
        }
        return contentSupplier;
    }

    /**
     * Value key for builder privileges, so the set deduplicates (authority, privilege) pairs. Both
     * parts are non-null by construction, so equals and hashCode need no null handling.
     */
    private static final class PrivilegeKey {

        public static PrivilegeKey of(String authorityId, String privilegeId) {
            return new PrivilegeKey(authorityId, privilegeId);
        }

        private final String authorityId;
        private final String privilegeId;

        public String getAuthorityId() {
            return authorityId;
        }

        public String getPrivilegeId() {
            return privilegeId;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 71 * hash + this.authorityId.hashCode();
            hash = 71 * hash + this.privilegeId.hashCode();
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
            final PrivilegeKey other = (PrivilegeKey) obj;
            return this.authorityId.equals(other.authorityId) && this.privilegeId.equals(other.privilegeId);
        }

        private PrivilegeKey(String authorityId, String privilegeId) {
            this.authorityId = Preconditions.checkNotNull(authorityId, "authorityId");
            this.privilegeId = Preconditions.checkNotNull(privilegeId, "privilegeId");
        }
    }
}
