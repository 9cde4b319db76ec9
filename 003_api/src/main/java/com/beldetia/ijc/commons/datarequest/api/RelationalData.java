/*
 * Describes tabular data addressed by row id and field id, with views of single rows and cells.
 * Filtering and cell-mapping operations return further RelationalData instances instead of plain
 * collections.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Function;

import java.util.Set;

/**
 * <p>
 *     Structure representing any (raw) data in row-id-field-id-value style.
 * </p>
 */
public interface RelationalData {

    boolean isEmpty();

    Set<? extends String> fieldIds();

    Set<? extends Comparable<?>> rowIds();

    /**
     * Looks up one cell. MultiEntityDataResponse reads child values through it, one child id at a
     * time.
     */
    Object value(Comparable<?> rowId, String fieldId);

    Iterable<?> filterNonNullColumnValuesByFieldId(String fieldId);

    int numberOfRows();

    int numberOfFields();

    int numberOfCells();

    Row row(final Comparable<?> rowId);

    boolean containsRow(final Comparable<?> rowId);

    Iterable<? extends Row> rows();

    RelationalData filterByRowIds(Iterable<? extends Comparable<?>> rowIds);

    RelationalData filterByRowIds(Comparable<?>... rowIds);

    RelationalData filterByFieldIds(Iterable<? extends String> fieldIds);

    RelationalData filterByFieldIds(String... fieldIds);

    RelationalData filterByFieldRefs(Iterable<? extends FieldReference> fieldRefs);

    RelationalData filterByFieldRef(FieldReference... fieldRefs);

    RelationalData mapCells(Function<Cell, ?> mapper, Iterable<? extends String> fieldIds);

    RelationalData mapCells(Function<Cell, ?> mapper, String... fieldIds);

    /**
     * View of one row, identified by its id, with access to its values by field id.
     */
    interface Row {

        Comparable<?> id();

        Object value(String fieldId);

        int numberOfFields();

        Iterable<Cell> cells();

        Iterable<? extends String> fieldIds();

        Row map(Function<Cell, ?> mapper, Iterable<? extends String> fieldIds);

        Row map(Function<Cell, ?> mapper);
    }

    /**
     * A field id paired with its value. This is the input type of the mapper functions taken by
     * mapCells and Row.map.
     */
    interface Cell {

        String fieldId();
        Object value();
    }
}
