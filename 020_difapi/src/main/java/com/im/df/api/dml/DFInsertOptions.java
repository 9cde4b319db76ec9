/*
 * Typed insert options that convert to the map form the insert methods accept.
 */
package com.im.df.api.dml;

import java.util.Map;

/**
 * Options of inserts into a field (passed as the insert options map).
 */
public interface DFInsertOptions {

    Map<String, Object> toMap();
}
