/*
 * Options for creating a relationship inside a schema. The caller sets source and destination
 * fields, a type that starts as ONE_TO_ONE, and a constraints flag, then createItem builds the
 * relationship.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public final class MRelationshipNTO extends MNewTypeOptions<DFRelationship, DFSchema> implements DFNewTypeWellKnownOptions.NewRelationship {

    private DFField srcField;
    private DFField dstField;
    private DFRelationship.Type type = DFRelationship.Type.ONE_TO_ONE;
    private boolean createConstraints;

    @Override
    public DFRelationship createItem() {
        // A fresh GUID is the id on each call, so calling this twice yields two distinct
        // relationships.
        MRelationship rel = MRelationship.createRelationShip(Utils.createGuid(), srcField, dstField, type);
        rel.setName(getNewDFItemName());
        // Needs the MNewType set by getOptions; the new relationship is added to that type's
        // container before being returned.
        getNewType().getContainer().add(rel);
        return rel;
    }

    @Override
    public DFField getSrcField() {
        return srcField;
    }

    @Override
    public void setSrcField(DFField srcField) {
        this.srcField = srcField;
    }

    @Override
    public DFField getDstField() {
        return dstField;
    }

    @Override
    public void setDstField(DFField dstField) {
        this.dstField = dstField;
    }

    @Override
    public DFRelationship.Type getRelType() {
        return type;
    }

    @Override
    public void setRelType(DFRelationship.Type type) {
        this.type = type;
    }

    @Override
    public void setCreateConstraints(final boolean createConstraints) {
        // Stored for isCreateConstraints to report.
        this.createConstraints = createConstraints;
    }
    
    public boolean isCreateConstraints() {
        return createConstraints;
    }

}
