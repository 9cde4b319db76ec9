/*
 * Holds a set of row positions as a sorted, duplicate-free, unmodifiable list, and carries it
 * across a change of the row id list by looking up each selected id in the new list.
 */
package com.im.df.api.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The selected row positions (indices into a list of ids), ascending and without repeats.
 */
public final class SelectionDescription implements Iterable<Integer> {

    public static final SelectionDescription EMPTY = new SelectionDescription(Collections.<Integer>emptyList());

    private final List<Integer> indices;

    private SelectionDescription(List<? extends Integer> indices) {
        // The TreeSet sorts and drops repeats, so [3, 1, 3] is kept as [1, 3]; the copy means
        // later changes to the caller's list do not show here.
        this.indices = Collections.unmodifiableList(new ArrayList<Integer>(new TreeSet<Integer>(indices)));
    }

    public static SelectionDescription create(List<? extends Integer> indices) {
        // An empty list always yields the shared EMPTY instance.
        return indices.isEmpty() ? EMPTY : new SelectionDescription(indices);
    }

    /**
     * Carries a selection over a change of the id list: the rows selected in oldIds that are
     * still in newIds stay selected, at their new positions.
     */
    public static SelectionDescription create(SelectionDescription old, List<? extends Comparable<?>> oldIds,
            List<? extends Comparable<?>> newIds) {
        List<Integer> moved = new ArrayList<Integer>();
        for (Integer i : old) {
            // Positions past the end of oldIds, and ids no longer in newIds, give -1 and are
            // dropped. Example: selection [0, 2], oldIds [a, b, c] and newIds [c, a] move 0 to 1
            // and 2 to 0, which is stored as [0, 1].
            int index = i < oldIds.size() ? newIds.indexOf(oldIds.get(i)) : -1;
            if (index >= 0) {
                moved.add(index);
            }
        }
        return create(moved);
    }

    @Override
    public Iterator<Integer> iterator() {
        return indices.iterator();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SelectionDescription && indices.equals(((SelectionDescription) obj).indices);
    }

    @Override
    public int hashCode() {
        return indices.hashCode();
    }

    @Override
    public String toString() {
        return "Selection" + indices;
    }
}
