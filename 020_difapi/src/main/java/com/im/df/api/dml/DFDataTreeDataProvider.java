/*
 * Contract for writing rows along data tree paths. A PathUpdateDescription lists id and path pairs
 * plus values by field. updateData applies it and returns the inserted or updated rows per pair,
 * while validate reports problems per pair. IdPathPair is the map key, so its equality of id and
 * path decides how results are grouped.
 */
package com.im.df.api.dml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes rows along paths of a data tree: creates the rows of each vertex of a path, links them
 * and stores the given values.
 */
public interface DFDataTreeDataProvider {

    DFLockable getLockable();

    DFSchemaDataProvider getSchemaDataProvider();

    DFDataTree getDataTree();

    /**
     * Keys are id and path pairs, each mapped to an immutable list of vertex results.
     */
    ImmutableMap<IdPathPair, ImmutableList<VertexUpdateResult>> updateData(PathUpdateDescription updateDescription, DFEnvironmentRW env);

    /**
     * The problems found per pair, without writing anything.
     */
    ImmutableMap<IdPathPair, ImmutableList<String>> validate(PathUpdateDescription updateDescription);

    /**
     * The id of the row of the path's first vertex, and the path.
     */
    final class IdPathPair {

        /**
         * The Comparable type lets ids of any sortable kind, such as a number or a text, identify
         * the first vertex's row.
         */
        private final Comparable<?> id;
        private final DFDataTree.Path path;

        public IdPathPair(Comparable<?> id, DFDataTree.Path path) {
            this.id = id;
            this.path = path;
        }

        public Comparable<?> getId() {
            return id;
        }

        public DFDataTree.Path getPath() {
            return path;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof IdPathPair)) {
                return false;
            }
            IdPathPair p = (IdPathPair) obj;
            // Id and path must be non-null, since both equals and hashCode call them directly. Ids
            // compare by their own equals, so an Integer 1 and a Long 1 are different keys.
            return id.equals(p.id) && path.equals(p.path);
        }

        @Override
        public int hashCode() {
            // Combines the same two parts that equals compares. For example, an id hash of 7 and a
            // path hash of 3 give 7*31+3 = 220.
            return id.hashCode() * 31 + path.hashCode();
        }
    }

    /**
     * The paths to write and the values (by field) to store on their vertices.
     */
    final class PathUpdateDescription {

        private final List<IdPathPair> idPathPairs;
        private final Map<DFField, ValueWrapper> values;

        public PathUpdateDescription(List<IdPathPair> idPathPairs, Map<DFField, ValueWrapper> values) {
            // The list and map are wrapped, not copied, so later changes the caller makes to the
            // originals show through. The wrappers only block changes made through the getters,
            // unlike Path, which copies its edges.
            this.idPathPairs = Collections.unmodifiableList(idPathPairs);
            this.values = Collections.unmodifiableMap(values);
        }

        public List<IdPathPair> getIdPathPairs() {
            return idPathPairs;
        }

        public Map<DFField, ValueWrapper> getValues() {
            return values;
        }

        /**
         * A value to store, null included.
         */
        public interface ValueWrapper {

            /**
             * The wrapper lets a value of null be told apart from a field that is absent from the
             * map.
             */
            Object getValue();
        }
    }

    /**
     * A row inserted or updated on a vertex, with the values written.
     */
    final class VertexUpdateResult {

        private final boolean insert;
        private final Comparable<?> id;
        private final DFDataTree.Vertex vertex;
        private final Map<String, Object> values;

        /**
         * Private, so results can only come from the two factories, which fix the insert flag.
         */
        private VertexUpdateResult(boolean insert, Comparable<?> id, DFDataTree.Vertex vertex, Map<String, Object> values) {
            this.insert = insert;
            this.id = id;
            this.vertex = vertex;
            // The values map is kept as given, without a copy or a read-only wrapper.
            this.values = values;
        }

        public static VertexUpdateResult createInsertResult(Comparable<?> id, DFDataTree.Vertex vertex, Map<String, Object> values) {
            return new VertexUpdateResult(true, id, vertex, values);
        }

        public static VertexUpdateResult createUpdateResult(Comparable<?> id, DFDataTree.Vertex vertex, Map<String, Object> values) {
            return new VertexUpdateResult(false, id, vertex, values);
        }

        /**
         * True for a row created by the write, false for an existing row that was updated.
         */
        public boolean isInsert() {
            return insert;
        }

        public Comparable<?> getId() {
            return id;
        }

        public DFDataTree.Vertex getVertex() {
            return vertex;
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }
}
