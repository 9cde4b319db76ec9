/*
 * Static helper that turns the structural query operators into the integer search type codes used
 * by structure searches.
 */
package com.im.df.api.chem;

import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;

/**
 * Chemistry helpers of the data framework.
 */
public final class ChemUtils {

    private ChemUtils() {
    }

    /**
     * The structure search type of a structural operator: 1 exact (full), 2 substructure,
     * 3 similarity, 4 perfect (duplicate), 6 exact fragment, 7 superstructure; 0 for any other
     * operator.
     */
    public static int genSearchType(DFOperator op) {
        // Operators are compared by identity, so only the Operators constants themselves match. An
        // operator object that is equal to a constant but distinct from it yields 0.
        if (op == Operators.STRUCTURE_EXACT) {
            return 1;
        } else if (op == Operators.STRUCTURE_SUBSTRUCTURE) {
            return 2;
        } else if (op == Operators.STRUCTURE_SIMILARITY) {
            return 3;
        } else if (op == Operators.STRUCTURE_PERFECT) {
            return 4;
        } else if (op == Operators.STRUCTURE_EXACT_FRAGMENT) {
            return 6;
        } else if (op == Operators.STRUCTURE_SUPERSTRUCTURE) {
            return 7;
        }
        // Any operator not listed above, including null, ends here. Code 5 is never produced.
        return 0;
    }
}
