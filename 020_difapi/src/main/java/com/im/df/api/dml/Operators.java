/*
 * Holds the fixed set of query operators as shared constants and lists the structure search
 * operators that apply to a field. Op has no equals override, so operators compare by identity and
 * only the same constant matches itself. DFTermExpression.equals compares operators this way.
 */
package com.im.df.api.dml;

import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The query operators.
 */
public final class Operators {

    public static final DFOperator AND = new Op("AND", true);
    public static final DFOperator OR = new Op("OR", true);
    public static final DFOperator NOT = new Op("NOT", true);
    public static final DFOperator EQUALS = new Op("=", false);
    public static final DFOperator STRUCTURE_SUBSTRUCTURE = new Op("substructure", false);
    public static final DFOperator STRUCTURE_SUPERSTRUCTURE = new Op("superstructure", false);
    public static final DFOperator STRUCTURE_PERFECT = new Op("perfect", false);
    public static final DFOperator STRUCTURE_EXACT = new Op("exact", false);
    public static final DFOperator STRUCTURE_EXACT_FRAGMENT = new Op("exact fragment", false);
    public static final DFOperator STRUCTURE_SIMILARITY = new Op("similarity", false);

    /**
     * One shared, unmodifiable list in a fixed order, so callers get the same instance every time
     * and cannot change it.
     */
    private static final List<DFOperator> STRUCTURAL = Collections.unmodifiableList(Arrays.asList(
            STRUCTURE_SUBSTRUCTURE, STRUCTURE_SUPERSTRUCTURE, STRUCTURE_PERFECT, STRUCTURE_EXACT,
            STRUCTURE_EXACT_FRAGMENT, STRUCTURE_SIMILARITY));

    private Operators() {
    }

    /**
     * The structure search operators when the field holds structures, else none.
     */
    public static List<DFOperator> getAllStructural(DFField field) {
        // A null field, or a field without a structure capability, yields the empty list rather
        // than null.
        if (field != null && DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null) {
            return STRUCTURAL;
        }
        return Collections.emptyList();
    }

    /**
     * Plain operator whose name is also its text form; DFTermExpression.accept reads its logical
     * flag.
     */
    private static final class Op implements DFOperator {

        private final String name;
        private final boolean logical;

        Op(String name, boolean logical) {
            this.name = name;
            this.logical = logical;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isLogical() {
            return logical;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
