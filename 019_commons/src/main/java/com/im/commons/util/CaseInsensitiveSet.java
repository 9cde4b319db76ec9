/*
 * A sorted set of Strings that treats "a" and "A" as one element and keeps the first one added.
 */
package com.im.commons.util;

import java.util.TreeSet;

/**
 * Set of Strings compared without regard to case.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveSet() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
