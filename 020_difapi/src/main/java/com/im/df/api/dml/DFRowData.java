/*
 * One row, as returned by the row-data queries.
 */
package com.im.df.api.dml;

import java.util.Map;

/**
 * One row: its id and values by field id.
 */
public interface DFRowData {

    Comparable<?> getId();

    Map<String, Object> getValues();
}
