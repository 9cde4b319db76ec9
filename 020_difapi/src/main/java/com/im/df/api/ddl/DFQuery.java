/*
 * Saved query of a data tree holding a term expression, which is changed through a writable
 * environment.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.dml.DFTermExpression;

/**
 * A saved query over a data tree.
 */
public interface DFQuery extends DFUserItem {

    DFDataTree getDataTree();

    DFTermExpression getExpression();

    void setExpression(DFTermExpression expression, DFEnvironmentRW env);

    @Override
    DFItem.Handle<DFQuery> getHandle();
}
