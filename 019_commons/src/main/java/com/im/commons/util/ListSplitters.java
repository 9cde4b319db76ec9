/*
 * Cuts a list into consecutive chunks of at most MAX_LENGTH items, each small enough for an SQL IN
 * list.
 */
package com.im.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits long lists into parts that fit into one SQL statement.
 */
public final class ListSplitters {

    /** Most items in one part: the longest IN list that every supported database accepts. */
    public static final int MAX_LENGTH = 1000;

    private ListSplitters() {
    }

    /** Consecutive parts of at most {@link #MAX_LENGTH} items, in order; none for an empty list. */
    public static List<List<Comparable<?>>> splitByLength(List<? extends Comparable<?>> items) {
        List<List<Comparable<?>>> parts = new ArrayList<>();
        for (int start = 0; start < items.size(); start += MAX_LENGTH) {
            // Each chunk is copied out of the subList view, so it does not change with the source;
            // e.g. 2500 items give chunks of 1000, 1000 and 500.
            parts.add(new ArrayList<Comparable<?>>(items.subList(start, Math.min(items.size(), start + MAX_LENGTH))));
        }
        return parts;
    }
}
