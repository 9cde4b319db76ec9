/*
 * getFieldIds names the keys that calculate expects in its map of field id to value.
 */
package com.im.df.api.support;

import java.util.List;
import java.util.Map;

/**
 * Computes a value from the values of other fields.
 */
public interface Calculable {

    List<String> getFieldIds();

    Object calculate(Map<String, Object> values);
}
