/*
 * Saved list of values of one field of an entity, with its size and a setter that stores new
 * values through a writable environment.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import java.util.List;

/**
 * A saved list of values of one field (usually ids) of an entity.
 */
public interface DFList extends DFUserItem {

    DFEntity getEntity();

    DFField getField();

    List getValues();

    int getSize();

    void setValues(List values, DFEnvironmentRW env);

    @Override
    DFItem.Handle<DFList> getHandle();
}
