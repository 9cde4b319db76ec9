/*
 * Names the relationship linking an original entity to its pivot entity; e.g. "Totals" and
 * "Samples" give "Totals - Samples".
 */
package com.beldetia.dif.pivot.impl;

/**
 * The relationship from the original entity of a pivot entity to the pivot entity.
 */
public final class PivotingRelationship {

    private PivotingRelationship() {
    }

    /** The name of the relationship: the pivot entity's name, then the original entity's. */
    public static String createName(String pivotEntityName, String originalEntityName) {
        return pivotEntityName + " - " + originalEntityName;
    }
}
