/*
 * Query node standing for a count of an entity's related rows. It has no equals override, so two
 * counts match only when they are the same object.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;

/**
 * The number of related rows of an entity.
 */
public final class DFTermCount implements DFTerm {

    private final DFEntity entity;

    public DFTermCount(DFEntity entity) {
        this.entity = entity;
    }

    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitCount(this);
    }
}
