/*
 * A sorted map whose String keys match regardless of case, e.g. get("id") finds the entry put
 * under "ID".
 */
package com.im.commons.util;

import java.util.TreeMap;

/**
 * Map with String keys compared without regard to case.
 */
public class CaseInsensitiveMap<K extends String, V> extends TreeMap<K, V> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
