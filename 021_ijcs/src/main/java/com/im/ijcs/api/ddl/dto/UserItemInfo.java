/*
 * Base value type for custom items, holding the columns of one custom item row in final fields.
 * The kinds shown are created through an anonymous Builder subclass: its setters each return the
 * builder for chaining, and its build() calls the kind's private constructor, which passes the
 * builder to the protected constructor here. The three-argument constructor makes a bare
 * identifier in which every other field is null and sharing is 0. The content stays protected
 * behind getData, and each kind exposes it under its own accessor name.
 */
package com.im.ijcs.api.ddl.dto;

/**
 * Identifies a user-defined (custom) item: its schema, generic type and id. The kinds of custom
 * items (scripts, views, lists, queries) extend it with the rest of their IJC_CUSTOM_ITEMS row,
 * built through their {@link Builder}.
 */
public class UserItemInfo implements ItemPersistentInfo {

    private final String schemaId;
    private final String genericType;
    private final String id;
    private final String name;
    private final String description;
    private final String parentItemId;
    private final String implType;
    private final String owner;
    /**
     * Stays 0 when the builder's sharing setter is not called or the short constructor is used.
     */
    private final int sharing;
    private final String data;

    public UserItemInfo(String schemaId, String genericType, String id) {
        this.schemaId = schemaId;
        this.genericType = genericType;
        this.id = id;
        this.name = null;
        this.description = null;
        this.parentItemId = null;
        this.implType = null;
        this.owner = null;
        this.sharing = 0;
        this.data = null;
    }

    /**
     * Copies the builder's values at build time, so later setter calls on the same builder do not
     * change an item already built. Size is not copied here; only ListInfo reads it.
     */
    protected UserItemInfo(Builder<?> b) {
        this.schemaId = b.schemaId;
        this.genericType = b.genericType;
        this.id = b.id;
        this.name = b.name;
        this.description = b.description;
        this.parentItemId = b.parentItemId;
        this.implType = b.implType;
        this.owner = b.owner;
        this.sharing = b.sharing;
        this.data = b.data;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getGenericType() {
        return genericType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The id of the item the custom item belongs to (a data tree, entity or field). */
    public String getParentItemId() {
        return parentItemId;
    }

    public String getImplType() {
        return implType;
    }

    public String getOwner() {
        return owner;
    }

    /** The sharing code (see {@code DFSharing.resolveFromCode}). */
    public int getSharing() {
        return sharing;
    }

    /** The stored content of the item. */
    protected String getData() {
        return data;
    }

    /**
     * Collects the values of a custom item row and builds the item of one kind.
     *
     * @param <T> the kind of item built
     */
    public abstract static class Builder<T extends UserItemInfo> {

        /**
         * All fields start as null or 0, and unset values reach the item unchecked.
         */
        private String schemaId;
        private String genericType;
        private String id;
        private String name;
        private String description;
        private String parentItemId;
        private String implType;
        private String owner;
        private int sharing;
        private String data;
        /**
         * Protected, unlike the private fields that only the enclosing class's constructor reads,
         * so ListInfo, a separate class, can read it.
         */
        protected int size;

        public Builder<T> schemaId(String schemaId) {
            this.schemaId = schemaId;
            return this;
        }

        public Builder<T> genericType(String genericType) {
            this.genericType = genericType;
            return this;
        }

        public Builder<T> id(String id) {
            this.id = id;
            return this;
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(String description) {
            this.description = description;
            return this;
        }

        public Builder<T> parentItemId(String parentItemId) {
            this.parentItemId = parentItemId;
            return this;
        }

        public Builder<T> implType(String implType) {
            this.implType = implType;
            return this;
        }

        public Builder<T> owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder<T> sharing(int sharing) {
            this.sharing = sharing;
            return this;
        }

        public Builder<T> data(String data) {
            this.data = data;
            return this;
        }

        /** The number of values the row records (lists only). */
        public Builder<T> size(int size) {
            this.size = size;
            return this;
        }

        /**
         * Each kind implements this in an anonymous subclass; because the setters return
         * Builder<T>, build() yields the concrete type without a cast.
         */
        public abstract T build();
    }
}
