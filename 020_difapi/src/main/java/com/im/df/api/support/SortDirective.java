/*
 * Describes a multi-key sort as an immutable, ordered list of field and direction pairs; two
 * directives are equal only when they have the same keys, in the same order, with the same
 * directions.
 */
package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of fields to sort by, each ascending or descending.
 */
public final class SortDirective {

    public static final SortDirective EMPTY = new SortDirective(Collections.<Item>emptyList());

    private final List<Item> sorts;

    private SortDirective(List<Item> sorts) {
        // Copying the given list keeps later changes to it from altering this directive.
        this.sorts = Collections.unmodifiableList(new ArrayList<Item>(sorts));
    }

    public static SortDirective create(List<Item> sorts) {
        // The list order is kept as given and takes part in equality, so [a ASC, b DESC] differs
        // from [b DESC, a ASC].
        return new SortDirective(sorts);
    }

    public static SortDirective create(DFField field, boolean ascending) {
        return new SortDirective(Collections.singletonList(new Item(field, ascending)));
    }

    public List<Item> getSorts() {
        return sorts;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SortDirective && sorts.equals(((SortDirective) obj).sorts);
    }

    @Override
    public int hashCode() {
        return sorts.hashCode();
    }

    @Override
    public String toString() {
        return "SortDirective" + sorts;
    }

    /**
     * One sort key.
     */
    public static final class Item {

        private final DFField field;
        private final boolean ascending;

        public Item(DFField field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }

        public DFField getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Item)) {
                return false;
            }
            Item i = (Item) obj;
            // Both the field and the direction must match, and the field's own equals decides
            // whether the fields are the same.
            return field.equals(i.field) && ascending == i.ascending;
        }

        @Override
        public int hashCode() {
            // Doubling the field's hash and adding the direction bit gives the two directions of
            // one field different hashes, h*2 and h*2+1.
            return field.hashCode() * 2 + (ascending ? 1 : 0);
        }

        @Override
        public String toString() {
            return field.getName() + (ascending ? " ASC" : " DESC");
        }
    }
}
