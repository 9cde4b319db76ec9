/*
 * Groups the two kinds of SELECT extensions: field conditions that take comparison values, and
 * ORDER BY items.
 */
package com.beldetia.dif.query.spi;

/**
 * Pieces that extend a SELECT statement.
 */
public interface SelectAppender {

    /**
     * A condition on a field: the value to compare with, then the WHERE fragment.
     */
    interface FieldMatch extends FragmentSource {

        void setValue(Object... value);
    }

    /**
     * An ORDER BY item.
     */
    interface Sort extends FragmentSource.Sort {
    }
}
