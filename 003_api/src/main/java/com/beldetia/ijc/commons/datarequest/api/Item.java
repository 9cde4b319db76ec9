/*
 * Common base of data request items. The id is fixed at construction, while the name can be set
 * later, and both fields are marked for Gson exposure. Two items are equal only when they share
 * the same concrete class as well as the same id, so a subclass instance never equals an Item with
 * that id.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Base of the named items of a data request ({@link Entity}, {@link DataTree}). Equality and hash
 * use the id only.
 */
public class Item implements Serializable {

    @Expose
    private final String id;
    @Expose
    private String name;

    public Item(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass() && Objects.equal(id, ((Item) obj).id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("name", name).toString();
    }
}
