/*
 * Stores a table of row ids by field ids as an immutable map from row id to immutable row, keeping
 * only non-null values; missing cells read as null. Instances are assembled through the nested
 * Builder, which creates one row builder per row id on the first write and turns them into rows on
 * build. Every filter and mapping method reads this instance and fills a fresh Builder, so each
 * result is a new instance and the source never changes. Row order and field order follow
 * insertion order, and ImmutableRow, its Builder and its cell type give the per-row access that
 * equality and mapping use.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * An RelationalData implementation that is backed by an immutable data object.
 * Thence, safe to be shared among threads.
 */
@Immutable
@ThreadSafe
public final class ImmutableRelationalData extends AbstractRelationalData {

    private static final Logger LOG = Logger.getLogger(ImmutableRelationalData.class.getName());

    /**
     * Taken from the keys of the builder's map, so it lists exactly the rows that received at
     * least one put, in insertion order.
     */
    private final ImmutableSet<Comparable<?>> rowIds;
    private final ImmutableSet<? extends String> fieldIds;
    /**
     * Keyed by row id; every id in rowIds has an entry here, which sparseDataValue relies on.
     */
    private final ImmutableMap<Comparable<?>, ImmutableRow> sparseData;

    /**
     * Each row builder is built here, so later writes to the builder cannot reach this instance;
     * the keys come from a map, so no id repeats and ImmutableMap.Builder sees no duplicate.
     */
    private ImmutableRelationalData(
            Iterable<? extends String> fieldIds,
            Map<Comparable<?>, ImmutableRow.Builder> rawData) {

        ImmutableMap.Builder<Comparable<?>, ImmutableRow> builder = ImmutableMap.builder();
        rowIds = ImmutableSet.copyOf(rawData.keySet());
        this.fieldIds = ImmutableSet.copyOf(fieldIds);
        for (ImmutableRow.Builder rowBuilder : rawData.values()) {
            ImmutableRow row = rowBuilder.build();
            builder.put(row.id(), row);
        }
        sparseData = builder.build();
    }

    public static Builder builder(Iterable<? extends Comparable<?>> rowIds, Iterable<? extends String> fieldIds) {
        return new Builder(rowIds, fieldIds);
    }

    /**
     * Empty instance.
     */
    public static ImmutableRelationalData empty() {
        // Has no fields and no rows, so numberOfRows, numberOfCells and isEmpty give 0, 0 and
        // true.
        return new ImmutableRelationalData(ImmutableSet.<String>of(), ImmutableMap.<Comparable<?>, ImmutableRow.Builder>of());
    }

    @Override
    public boolean isEmpty() {
        return numberOfRows() == 0;
    }

    @Override
    public ImmutableSet<? extends String> fieldIds() {
        return fieldIds;
    }

    @Override
    public ImmutableSet<? extends Comparable<?>> rowIds() {
        return rowIds;
    }

    /**
     * Returns null for an unknown row and also for a field without a value; a null id throws
     * NullPointerException.
     */
    @Override
    public Object value(Comparable<?> rowId, String fieldId) {
        Preconditions.checkNotNull(rowId, "rowId");
        Preconditions.checkNotNull(fieldId, "fieldId");
        ImmutableRow row = sparseData.get(rowId);
        return row == null
                ? null
                : row.value(fieldId);
    }

    /**
     * Walks the rows in rowIds order and drops nulls, so the result may be shorter than
     * numberOfRows; for example, the values 5, null and 7 give [5, 7].
     */
    @Override
    public Iterable<?> filterNonNullColumnValuesByFieldId(String fieldId) {
        ImmutableList.Builder<Object> columnValues = ImmutableList.builder();
        for (Comparable<?> rowId : rowIds) {
            final Object columnValue = sparseDataValue(sparseData, rowId, fieldId);
            if (columnValue != null) {
                columnValues.add(columnValue);
            }
        }
        return columnValues.build();
    }

    /**
     * Logs and then throws IllegalStateException when the row is absent; by the constructor's
     * invariant, every id taken from rowIds has a row.
     */
    private Object sparseDataValue(ImmutableMap<Comparable<?>, ImmutableRow> sparseData,
            Comparable<?> rowId, String fieldId) throws IllegalStateException {
        if (sparseData.get(rowId) == null) {
            LOG.log(Level.SEVERE, "User has requested row no. "
                    + rowId
                    + " in the relational data for field " + fieldId + " which does not exist.");
            throw new IllegalStateException("Requested row id " + rowId + " not found in the data.");
        } else {
            return sparseData.get(rowId).value(fieldId);
        }
    }

    @Override
    public int numberOfRows() {
        return rowIds().size();
    }

    @Override
    public int numberOfFields() {
        return fieldIds().size();
    }

    /**
     * Counts every position, null or not: 3 rows and 4 fields give 12.
     */
    @Override
    public int numberOfCells() {
        return numberOfRows() * fieldIds().size();
    }

    /**
     * Returns null when no row has this id.
     */
    @Override
    public ImmutableRow row(Comparable<?> rowId) {
        Preconditions.checkNotNull(rowId, "rowId");
        return sparseData.get(rowId);
    }

    @Override
    public boolean containsRow(Comparable<?> rowId) {
        return rowIds().contains(rowId);
    }

    /**
     * View over the map's values in insertion order, which the positional equals inherited from
     * AbstractRelationalData depends on.
     */
    @Override
    public Iterable<ImmutableRow> rows() {
        return sparseData.values();
    }

    /**
     * Intersecting with rowIds keeps only ids that exist, in this table's order, and ignores
     * wanted ids that are unknown or repeated; each kept row is copied cell by cell. The result
     * can therefore have fewer rows than were requested.
     */
    @Override
    public ImmutableRelationalData filterByRowIds(Iterable<? extends Comparable<?>> wantedRowIds) {
        // An empty table is returned as it is, because filtering could not add anything to it.
        if (isEmpty()) {
            return this;
        }
        Set<Comparable<?>> filter = Sets.intersection(rowIds, Sets.newHashSet(wantedRowIds));

        ImmutableRelationalData.Builder filteredData = builder(wantedRowIds, fieldIds());
        for (Comparable<?> rowId : filter) {
            filteredData.putRow(row(rowId));
        }
        return filteredData.build();
    }

    @Override
    public ImmutableRelationalData filterByRowIds(Comparable<?>... wantedRowIds) {
        return filterByRowIds(ImmutableList.<Comparable<?>>copyOf(wantedRowIds));
    }

    /**
     * The result keeps all rows but lists only the wanted fields, in the given order; a wanted id
     * that this table lacks reads as null everywhere.
     */
    @Override
    public ImmutableRelationalData filterByFieldIds(Iterable<? extends String> wantedFieldIds) {

        if (isEmpty()) {
            return this;
        }
        ImmutableRelationalData.Builder filteredData = builder(rowIds(), wantedFieldIds);

        // Writing null through putValue still records the field on that row, so every result row
        // lists every wanted field.
        for (Comparable<?> rowId : rowIds()) {
            for (String wantedFieldId : wantedFieldIds) {
                filteredData.putValue(rowId, wantedFieldId, value(rowId, wantedFieldId));
            }
        }
        return filteredData.build();
    }

    @Override
    public ImmutableRelationalData filterByFieldIds(String... wantedFieldIds) {
        return filterByFieldIds(ImmutableList.copyOf(wantedFieldIds));
    }

    @Override
    public ImmutableRelationalData filterByFieldRefs(Iterable<? extends FieldReference> wantedFieldRefs) {

        // Only the field part of each reference is used and the entity ids are ignored, so
        // references from different entities that share a field id select the same column.
        return filterByFieldIds(Iterables.transform(wantedFieldRefs, FieldReference::getFieldId));
    }

    @Override
    public ImmutableRelationalData filterByFieldRef(FieldReference... wantedFieldRefs) {
        return filterByFieldRefs(ImmutableList.copyOf(wantedFieldRefs));
    }

    /**
     * Throws IllegalStateException when no field is named; keeps every row and the full field
     * list, and lets each row apply the function to the chosen fields.
     */
    @Override
    public ImmutableRelationalData mapCells(Function<Cell, ?> function, Iterable<? extends String> fieldsToMap) {
        Preconditions.checkState(!Iterables.isEmpty(fieldsToMap), "at least one field must be mapped");
        ImmutableRelationalData.Builder mappedData = builder(rowIds(), fieldIds());
        for (Row row : rows()) {
            mappedData.putRow(row.map(function, fieldsToMap));
        }
        return mappedData.build();
    }

    @Override
    public ImmutableRelationalData mapCells(Function<Cell, ?> function, String... fieldsToMap) {
        return mapCells(function, ImmutableList.copyOf(fieldsToMap));
    }

    @Override
    public String toString() {
        // Dumps only the first ten map entries in insertion order, while the counts still cover
        // the whole table.
        return MoreObjects.toStringHelper(ImmutableRelationalData.class)
                .add("numberOfRows", numberOfRows())
                .add("numberOfFields", numberOfFields())
                .add("sparseData (at most first 10 rows)",
                        sparseData.entrySet().stream().limit(10).collect(Collectors.toList())).toString();
    }

    /**
     * For incremental, mutable addition of rows or single values. Only one instance of the row is allowed
     * to concurrently occupy the data structure with the same ID.
     */
    public static final class Builder {

        /**
         * Maps each row id to the row being built; the insertion order here sets the row order of
         * the built table.
         */
        private final Map<Comparable<?>, ImmutableRow.Builder> rawData;
        /**
         * Used only by getRowIds and to choose the map type; it does not limit which ids putValue
         * accepts.
         */
        private final Iterable<? extends Comparable<?>> rowIds;
        /**
         * Copied into a LinkedHashSet, so the declared field order is kept and duplicates
         * collapse; putValue checks every field against it.
         */
        private final Set<? extends String> fieldIds;

        private Builder(Iterable<? extends Comparable<?>> rowIds, Iterable<? extends String> fieldIds) {
            this.fieldIds = Sets.newLinkedHashSet(fieldIds);
            this.rowIds = rowIds;
            // With no declared row ids the map is Guava's empty immutable map, so build then
            // produces a table without rows.
            this.rawData = Iterables.isEmpty(rowIds)
                    ? ImmutableMap.<Comparable<?>, ImmutableRow.Builder>of()
                    : new LinkedHashMap<>();
        }

        /**
         * Copies each listed field of the row, including nulls, which register the field without
         * storing a value.
         */
        public void putRow(Row row) {
            for (String fieldId : row.fieldIds()) {
                putValue(row.id(), fieldId, row.value(fieldId));
            }
        }

        private void putRowBuilder(ImmutableRow.Builder rowBuilder) {
            rawData.put(rowBuilder.id, rowBuilder);
        }

        /**
         * An unknown field id throws IllegalStateException before anything changes. A new row id
         * gets a fresh row builder on its first write. A later non-null write to the same field
         * replaces the earlier value, while a later null leaves it in place.
         */
        public Builder putValue(Comparable<?> rowId, String fieldId, Object value) {
            Preconditions.checkState(fieldIds.contains(fieldId), "unknown field: %s", fieldId);
            ImmutableRow.Builder rowBuilder = rawData.get(rowId);

            if (rowBuilder == null) {
                rowBuilder = ImmutableRow.builder(rowId);
                putRowBuilder(rowBuilder);
            }

            rowBuilder.put(fieldId, value);
            return this;
        }

        public Iterable<? extends String> getFieldIds() {
            return fieldIds;
        }

        public Iterable<? extends Comparable<?>> getRowIds() {
            return rowIds;
        }

        /**
         * Reads from the row builder under construction, so the row must already have been
         * written.
         */
        public Object getValue(Comparable<?> id, String fieldId) {
            return rawData.get(id).value(fieldId);
        }

        /**
         * Each call builds a separate table from the current state, so the builder can keep
         * growing without affecting tables already built.
         */
        public ImmutableRelationalData build() {
            return new ImmutableRelationalData(
                    fieldIds,
                    rawData);
        }

        /**
         * Copies every row and field pair of the source, including nulls, so all of its fields end
         * up listed on each row; each source field must be declared in this builder.
         */
        public void putAll(RelationalData dataToBeAdded) {
            for (Comparable<?> rowId : dataToBeAdded.rowIds()) {
                for (String fieldId : dataToBeAdded.fieldIds()) {
                    putValue(rowId, fieldId, dataToBeAdded.value(rowId, fieldId));
                }
            }
        }
    }

    /**
     * A single row that keeps its listed fields apart from its non-null values, so a field can be
     * listed and still read as null.
     */
    public static final class ImmutableRow extends AbstractRow {

        private final Comparable<?> id;
        /**
         * Every field written to the row, in order, including those written with null.
         */
        private final ImmutableSet<? extends String> fieldIds;
        /**
         * Holds non-null values only, because Guava's ImmutableMap rejects null values.
         */
        private final ImmutableMap<String, Object> fieldsToValues;

        /**
         * @param fieldIds in a meaningful order
         */
        private ImmutableRow(Comparable<?> id, ImmutableSet<? extends String> fieldIds, Map<String, Object> fieldsToValues) {
            this.id = id;
            this.fieldIds = fieldIds;
            this.fieldsToValues = ImmutableMap.copyOf(fieldsToValues);
        }

        public static Builder builder(Comparable<?> id) {
            return new Builder(id);
        }

        public static ImmutableRow of(Comparable<?> id, String fieldId, Object value) {
            return builder(id).put(fieldId, value).build();
        }

        public static ImmutableRow of(Comparable<?> id, String fieldId1, Object value1, String fieldId2, Object value2) {
            return builder(id).put(fieldId1, value1).put(fieldId2, value2).build();
        }

        @Override
        public Comparable<?> id() {
            return id;
        }

        @Override
        public Iterable<? extends String> fieldIds() {
            return fieldIds;
        }

        @Override
        public Object value(String fieldId) {
            return fieldsToValues.get(fieldId);
        }

        @Override
        public int numberOfFields() {
            return fieldIds.size();
        }

        /**
         * Walks the stored values, not the listed fields, so null cells are neither passed to the
         * function nor listed on the new row, and a function result of null keeps the field listed
         * without a value. Example: fields a=1 and b=null, with mapping on a, give a row that
         * lists only a and holds the mapped value.
         */
        @Override
        public ImmutableRow map(Function<Cell, ?> function, Iterable<? extends String> fieldsToMap) {
            LinkedHashSet<String> fields = Sets.newLinkedHashSet(fieldsToMap);
            Builder mappedRow = builder(id);

            for (Map.Entry<String, Object> fieldIdToValue : fieldsToValues.entrySet()) {

                String fieldId = fieldIdToValue.getKey();
                Object value = fieldIdToValue.getValue();
                mappedRow.put(
                        fieldId,
                        fields.contains(fieldId)
                                ? function.apply(new ImmutableCell(fieldId, value))
                                : value);
            }
            return mappedRow.build();
        }

        @Override
        public ImmutableRow map(Function<Cell, ?> function) {
            return map(function, fieldIds());
        }

        /**
         * Lazy view that creates new cells from fieldIds on each iteration, so listed fields
         * without a value appear as cells holding null.
         */
        @Override
        public Iterable<Cell> cells() {
            return Iterables.transform(fieldIds(), (String fieldId) -> new ImmutableCell(fieldId, value(fieldId)));
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(ImmutableRelationalData.class)
                    .add("id", id)
                    .add("fieldIds", fieldIds)
                    .add("fieldsToValues", fieldsToValues).toString();
        }

        /**
         * NOT thread-safe. Use only as a local variable.
         */
        public static final class Builder {
            /**
             * Holds non-null values only; fieldIds beside it keeps every field written, in the
             * order of first write.
             */
            private final LinkedHashMap<String, Object> fieldIdsToValue;
            private final LinkedHashSet<String> fieldIds;
            private final Comparable<?> id;

            Builder(Comparable<?> id) {
                this.id = id;
                this.fieldIdsToValue = Maps.newLinkedHashMap();
                this.fieldIds = Sets.newLinkedHashSet();
            }

            /**
             * A null value lists the field but stores nothing, and it cannot clear a value stored
             * earlier.
             */
            public Builder put(String fieldId, Object value) {
                fieldIds.add(fieldId);
                if (value != null) {
                    fieldIdsToValue.put(fieldId, value);
                }
                return this;
            }

            public Builder put(Row row) {
                for (String fieldId : row.fieldIds()) {
                    put(fieldId, row.value(fieldId));
                }
                return this;
            }

            public Object value(String fieldId) {
                return fieldIdsToValue.get(fieldId);
            }

            /**
             * Copies both collections, so further puts on this builder do not change the returned
             * row.
             */
            public ImmutableRow build() {
                return new ImmutableRow(id, ImmutableSet.copyOf(fieldIds), ImmutableMap.copyOf(fieldIdsToValue));
            }

        }

        /**
         * Pairs a field id with its value for mapping functions and for row hashing through cells.
         */
        private final class ImmutableCell extends AbstractCell {

            private final String fieldId;
            private final Object value;

            private ImmutableCell(String fieldId, Object value) {
                this.fieldId = fieldId;
                this.value = value;
            }

            @Override
            public String fieldId() {
                return fieldId;
            }

            @Override
            public Object value() {
                return value;
            }

        }
    }
}
