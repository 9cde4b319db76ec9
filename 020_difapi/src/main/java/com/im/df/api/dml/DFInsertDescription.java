/*
 * Pairs a target entity with the row values to insert, keyed by field id.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;
import java.util.Map;

/**
 * A row to insert into an entity.
 */
public interface DFInsertDescription {

    DFEntity getEntity();

    Map<String, Object> getValues();
}
