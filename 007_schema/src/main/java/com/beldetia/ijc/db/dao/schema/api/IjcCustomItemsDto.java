/*
 * Represents one custom item as an immutable value whose optional parts use Guava's Optional
 * rather than java.util.Optional. The constructor validates the required fields, and createNew
 * fills in defaults for a freshly created item. Each with method passes every field into a new
 * instance through the same constructor, changing one value. The original is never modified and
 * each copy is validated again.
 */
package com.beldetia.ijc.db.dao.schema.api;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Date;

/**
 * POJO representing ui customizations.
 */
public final class IjcCustomItemsDto {
    private final String schemaId;
    private final String parentId;
    private final String id;
    private final Optional<String> name;
    private final Optional<String> description;
    private final String genericType;
    private final String implType;
    /**
     * size is stored as given; nothing here checks it against the length of contents, and
     * withContents keeps the old size.
     */
    private final int size;
    private final Optional<String> contents;
    private final Optional<Integer> index;
    private final String createdBy;
    private final String changedBy;
    private final Date createdOn;
    private final Date changedOn;
    private final int sharing;
    /**
     * ownerName is the only reference field that may be null without being wrapped in an Optional.
     */
    private final String ownerName;

    /**
     * name, description, contents and index may be null and become absent; ownerName may be null
     * for items that belong to no user. All other reference arguments are required and throw
     * NullPointerException when null.
     */
    public IjcCustomItemsDto(String schemaId, String parentId, String id, String name, String description,
                             String genericType, String implType, int size, String contents,
                             Integer index, int sharing, String ownerName, String createdBy,
                             String changedBy, Date createdOn, Date changedOn) {
        this.schemaId = Preconditions.checkNotNull(schemaId, "schemaId");
        this.parentId = Preconditions.checkNotNull(parentId, "parentId");
        this.id = Preconditions.checkNotNull(id, "id");
        this.name = Optional.fromNullable(name);
        this.description = Optional.fromNullable(description);
        this.genericType = Preconditions.checkNotNull(genericType, "genericType");
        this.implType = Preconditions.checkNotNull(implType, "implType");
        this.size = size;
        this.contents = Optional.fromNullable(contents);
        this.index = Optional.fromNullable(index);
        this.sharing = Preconditions.checkNotNull(sharing, "sharing");
        this.ownerName = ownerName;
        this.createdBy = Preconditions.checkNotNull(createdBy, "createdBy");
        this.changedBy = Preconditions.checkNotNull(changedBy, "changedBy");
        this.createdOn = Preconditions.checkNotNull(createdOn, "createdOn");
        this.changedOn = Preconditions.checkNotNull(changedOn, "changedOn");
    }

    /**
     * The single user argument becomes ownerName, createdBy and changedBy, index is absent, and
     * sharing is set to 99. createdOn and changedOn come from two separate new Date() calls, so
     * they can differ by a millisecond.
     */
    public static IjcCustomItemsDto createNew(
            String schemaId, String parentId, String id, String name, String description, String genericType, String implType,
            int size, String contents, String user) {
        return new IjcCustomItemsDto(schemaId, parentId, id, name, description, genericType, implType, size, contents,
                null, 99, user, user, user, new Date(), new Date());
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public Date getChangedOn() {
        return changedOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public int getSharing() {
        return sharing;
    }

    public int getSize() {
        return size;
    }

    public Optional<String> getContents() {
        return contents;
    }

    public String getGenericType() {
        return genericType;
    }

    public String getImplType() {
        return implType;
    }

    public Optional<Integer> getIndex() {
        return index;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public Optional<String> getName() {
        return name;
    }

    public Optional<String> getDescription() {
        return description;
    }

    public IjcCustomItemsDto withContents(String contents) {
        // A null argument is replaced by the empty string, so on the copy contents is present and
        // empty rather than absent: withContents(null) gives getContents().isPresent() true with
        // the value "".
        if (contents == null) {
            contents = "";
        }

        // orNull unwraps each Optional back to a nullable value, so fields that are absent stay
        // absent after passing through the constructor again.
        return new IjcCustomItemsDto(schemaId, parentId, id, name.orNull(), description.orNull(),
                                     genericType, implType, size, contents, index.orNull(), sharing, ownerName, createdBy,
                                     changedBy, createdOn, changedOn);
    }

    public IjcCustomItemsDto withParentId(String parentId) {
        // A null parentId makes the constructor throw NullPointerException, because parentId is
        // required.
        return new IjcCustomItemsDto(schemaId, parentId, id, name.orNull(), description.orNull(),
                                     genericType, implType, size, contents.orNull(), index.orNull(), sharing, ownerName, createdBy,
                                     changedBy, createdOn, changedOn);
    }

    /**
     * Only ownerName changes; createdBy keeps the original user.
     */
    public IjcCustomItemsDto withOwner(String ownerName) {
        return new IjcCustomItemsDto(schemaId, parentId, id, name.orNull(), description.orNull(),
                genericType, implType, size, contents.orNull(), index.orNull(), sharing, ownerName, createdBy,
                changedBy, createdOn, changedOn);
    }
}
