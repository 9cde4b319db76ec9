/*
 * Query item pairing a data tree with a term expression, created as a shared item with an owner
 * through the static create factory. The data tree is fixed at construction while the expression
 * can be replaced. Each instance registers its own MXAttributes as a capability.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.MoreObjects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFTermExpression;

/**
 * Simple not thread save minimal MDIF-based {@link DFQuery} implementation
 */
public final class MQuery extends SharedMItem implements DFQuery {

    private final DFDataTree dataTree;

    private DFTermExpression expression;

    private MQuery(final String id, final DFDataTree dataTree, final DFTermExpression expression, final String owner) {
        // Every query is created with SHARED sharing; only the owner varies.
        super(id, DFSharing.SHARED, owner);
        this.dataTree = dataTree;
        this.expression = expression;
        // The field is declared at the bottom, but instance initializers run before this
        // constructor body, so the capability added here is never null.
        addCapability(xAttributeCapabilityImpl);
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public DFTermExpression getExpression() {
        return expression;
    }

    @Override
    public void setExpression(final DFTermExpression expression, final DFEnvironmentRW env) {
        // Replaces the expression in place; later getExpression and toString calls see the new
        // value.
        this.expression = expression;
    }


    //-------------------------------------------------------------------------
    @Override
    public DFItem.Handle<DFQuery> getHandle() {
        return (DFItem.Handle<DFQuery>)super.getHandle();
    }

    public static MQuery create(final String queryId, final DFDataTree dataTree, final DFTermExpression expression, final String owner) {
        return new MQuery(queryId, dataTree, expression, owner);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("expression", getExpression())
                .add("dataTree", getDataTree())
                .toString();
    }

    //-------------------------------------------------------------------------
    private final MXAttributes xAttributeCapabilityImpl = new MXAttributes();
}
