/*
 * Model of a data tree: a root vertex wraps an entity, and edges follow relationship directions
 * from an origin vertex to a destination vertex. The tree also stores its own views, queries and
 * scripts. Path records a walk from one vertex over a fixed list of edges and serves as a value
 * key, as IdPathPair uses it.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.dml.DFResultSet;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tree of entities joined by relationships, rooted in one entity.
 */
public interface DFDataTree extends DFItem {

    DFSchema getSchema();

    Vertex getRootVertex();

    DFContainer<DFView> getViews();

    DFContainer<DFQuery> getQueries();

    DFContainer<DFScript> getScripts();

    DFResultSet getDefaultResultSet(boolean showAll, DFEnvironmentRO env);

    @Override
    DFItem.Handle<DFDataTree> getHandle();

    interface Vertex {

        DFEntity getEntity();

        DFDataTree getDataTree();

        Edge getIncomingEdge();

        List<Edge> getEdges();

        /**
         * Changing the tree's shape goes through a writable environment, as with other edits.
         */
        Edge addEdge(DFRelationship.Direction relationshipDir, DFEnvironmentRW env);

        void removeEdge(Edge edge, DFEnvironmentRW env);

        boolean isValid();

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }

    interface Edge {

        DFRelationship.Direction getRelationshipDir();

        Vertex getOrigin();

        Vertex getDestination();
    }

    /**
     * A walk down the tree: a first vertex and the edges that follow it.
     */
    final class Path {

        private final Vertex firstVertex;
        private final List<Edge> edges;

        public Path(Vertex firstVertex, List<? extends Edge> edges) {
            this.firstVertex = firstVertex;
            // The edges are copied into a new list before it is wrapped as unmodifiable. Later
            // changes to the caller's list therefore don't alter the path, and callers can't
            // change the path through getEdges.
            this.edges = Collections.unmodifiableList(new ArrayList<Edge>(edges));
        }

        public Vertex getFirstVertex() {
            return firstVertex;
        }

        public List<Edge> getEdges() {
            return edges;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Path)) {
                return false;
            }
            Path p = (Path) obj;
            // Paths are equal when their first vertices are equal and their edge lists match in
            // order. The first vertex must be non-null, because equals and hashCode call its
            // methods directly.
            return firstVertex.equals(p.firstVertex) && edges.equals(p.edges);
        }

        @Override
        public int hashCode() {
            // Combines the same two parts that equals compares. For example, a vertex hash of 2
            // and a list hash of 5 give 31*2+5 = 67, so equal paths hash alike.
            return 31 * firstVertex.hashCode() + edges.hashCode();
        }
    }
}
