/*
 * Root of one conditional formatting setup. Bin sets must be restored and filled with bins before
 * restoreExpressionSet, because it takes a CFBinSet and a default CFBin. Conditions are then added
 * to each expression set. Both lists keep insertion order and are exposed only as unmodifiable
 * live views.
 */
package com.im.ijc.cf.api;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conditional formatting of a view: its bin sets and the expression sets that classify field
 * values into their bins.
 */
public final class CFClassifier {

    private final List<CFBinSet> binSets = new ArrayList<>();
    private final List<CFExpressionSet> expressionSets = new ArrayList<>();

    private CFClassifier() {
    }

    /**
     * The private constructor makes this the only way to get a classifier, and it starts with no
     * bin sets and no expression sets.
     */
    public static CFClassifier createNewClassifier() {
        return new CFClassifier();
    }

    /**
     * Adds an empty bin set with a known id, as read back from storage, and returns it.
     */
    public CFBinSet restoreBinSet(String displayName, String id) {
        CFBinSet binSet = new CFBinSet(displayName, id);
        binSets.add(binSet);
        return binSet;
    }

    /**
     * Returns null when no bin set has the id.
     */
    public CFBinSet findBinSetById(String id) {
        // Same scan as CFBinSet.findBinById: the first match wins, and a bin set with a null id
        // throws NullPointerException.
        for (CFBinSet binSet : binSets) {
            if (binSet.getId().equals(id)) {
                return binSet;
            }
        }
        return null;
    }

    /**
     * Adds an expression set without conditions, with a known id, and returns it.
     */
    public CFExpressionSet restoreExpressionSet(CFBinSet binSet, String displayName,
            CFFieldType fieldType, CFBin defaultBin, String id) {
        // Nothing checks that binSet was restored here or that defaultBin belongs to binSet;
        // callers must keep them consistent.
        CFExpressionSet expressionSet = new CFExpressionSet(binSet, displayName, fieldType, defaultBin, id);
        expressionSets.add(expressionSet);
        return expressionSet;
    }

    public void removeExpressionSet(CFExpressionSet expressionSet) {
        // Removes by identity, since CFExpressionSet has no equals. An expression set that is not
        // in the list is ignored without an error.
        expressionSets.remove(expressionSet);
    }

    /**
     * The bin sets in the order they were added; the list cannot be modified.
     */
    public List<CFBinSet> getBinSets() {
        return Collections.unmodifiableList(binSets);
    }

    /**
     * The expression sets in the order they were added; the list cannot be modified, but it shows
     * later removals.
     */
    public List<CFExpressionSet> getExpressionsSets() {
        return Collections.unmodifiableList(expressionSets);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("binSets", binSets)
                .add("expressionSets", expressionSets)
                .toString();
    }
}
