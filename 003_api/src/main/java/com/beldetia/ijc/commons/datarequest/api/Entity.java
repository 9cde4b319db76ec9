/*
 * Item carrying a required idFieldId that Gson serializes and that toString shows together with
 * the item's own text.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;

/**
 * Represents data belonging together and sharing a common data model. See: {@link RelationalData}.
 */
public class Entity extends Item {

    @Expose
    private final String idFieldId;

    /**
     * A null idFieldId throws NullPointerException naming the argument.
     */
    public Entity(String id, String idFieldId) {
        super(id);
        this.idFieldId = Preconditions.checkNotNull(idFieldId, "idFieldId");
    }

    public String getIdFieldId() {
        return idFieldId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("idFieldId", idFieldId).add("super(item)", super.toString()).toString();
    }

}
