/*
 * Gives relational data, rows and cells value-based equals and hashCode on top of the accessors
 * that subclasses supply. Tables compare row by row in iteration order, rows compare by id and by
 * the value of each listed field, and cells compare by field id and value. Each hashCode sums the
 * hashes of its parts, so the order of rows or cells does not change it.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.im.commons.Functional;

import java.util.Iterator;

public abstract class AbstractRelationalData implements RelationalData {

    /**
     * Equal only when both sides have the same row count and each row equals the row at the same
     * position, so the same rows in a different order make two tables unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelationalData)) {
            return false;
        }
        final RelationalData other = (RelationalData) o;
        if (numberOfRows() != other.numberOfRows()) {
            return false;
        }
        Iterator<? extends Row> otherRows = other.rows().iterator();
        for (Row row : rows()) {
            if (!row.equals(otherRows.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the row hashes; the sum ignores order, and an empty table hashes to 0.
     */
    @Override
    public int hashCode() {
        return Functional.foldl((accu, row) -> accu + row.hashCode(), 0, rows());
    }

    /** Utility functionalities for the most common case */
    public static abstract class AbstractRow implements Row {

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Row)) {
                return false;
            }
            final Row other = (Row) o;
            if (!Objects.equal(id(), other.id())) {
                return false;
            }
            // Both rows must list the same fields, and each of those fields must hold equal values.
            if (!ImmutableSet.copyOf(fieldIds()).equals(ImmutableSet.copyOf(other.fieldIds()))) {
                return false;
            }
            // Checking the fields from this side is enough, because the two field sets were just
            // found equal.
            for (String fieldId : fieldIds()) {
                if (!Objects.equal(value(fieldId), other.value(fieldId))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The id hash is multiplied by 31, and the cell hashes are summed, so the order of the
         * cells does not matter.
         */
        @Override
        public int hashCode() {
            return 31 * id().hashCode() + Functional.foldl((accu, cell) -> accu + cell.hashCode(), 0, cells());
        }

        public abstract static class AbstractCell implements Cell {

            @Override
            public int hashCode() {
                return Objects.hashCode(fieldId(), value());
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }

                if (!(o instanceof Cell)) {
                    return false;
                }
                final Cell other = (Cell) o;
                return Objects.equal(fieldId(), other.fieldId()) &&
                    Objects.equal(value(), other.value());
            }
        }
    }
}
