/*
 * Holds one traversal direction of a relationship: its source and destination fields, the
 * relationship type, the owning relationship and whether this is the forward direction.
 * MRelationship creates two per relationship with the fields swapped, and no method here changes
 * them after construction.
 */
package com.beldetia.ijc.mdif;

import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

public class MRelationshipDirection implements DFRelationship.Direction {

    private DFField srcField;
    private DFField destField;
    private DFRelationship.Type type;
    private DFRelationship owner;
    private boolean forward;

    public MRelationshipDirection(DFField srcField,
                                  DFField destField,
                                  DFRelationship.Type type,
                                  DFRelationship owner,
                                  boolean forward) {
        this.srcField = srcField;
        this.destField = destField;
        this.type = type;
        this.owner = owner;
        this.forward = forward;
    }

    public DFField getSrcField() {
        return srcField;
    }

    public DFField getDestField() {
        return destField;
    }

    public DFRelationship.Type getType() {
        return type;
    }

    public DFRelationship getOwner() {
        return owner;
    }

    /**
     * True for the source-to-destination direction created by MRelationship, false for its
     * reverse.
     */
    public boolean isForward() {
        return forward;
    }

}
