/*
 * Wraps a root vertex as a named item and answers path questions over its vertices.
 * findMasterVertex picks the boundary vertex nearest the root, and findMissingTransitiveVertices
 * walks the paths from that vertex to each boundary vertex to collect the vertices in between that
 * lie outside the boundary.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.gson.annotations.Expose;

import java.util.Set;

public final class DataTree extends Item {

    @Expose
    private final Vertex rootVertex;

    public DataTree(String id, Vertex rootVertex) {
        super(id);
        this.rootVertex = rootVertex;
    }

    public Vertex getRootVertex() {
        return rootVertex;
    }

    /** @param boundary leaf level vertices for which we would like to support for transitive joins */
    public Set<Vertex> findMissingTransitiveVertices(Set<? extends Vertex> boundary) {
        // An empty boundary throws IllegalStateException, because no master vertex could then be
        // chosen.
        Preconditions.checkState(!boundary.isEmpty(), "Empty boundaries are not allowed.");
        Set<Vertex> foundVertices = Sets.newHashSet();
        Vertex masterVertex = findMasterVertex(boundary);

        for (Vertex vertex : boundary) {
            // Example: if findPath from master A to boundary vertex C yields the edges A to B and
            // B to C, B is collected, while C is skipped because it is already in the boundary.
            for (Edge e : masterVertex.findPath(vertex)) {
                if (!boundary.contains(e.getDestination())) {
                    foundVertices.add(e.getDestination());
                }
            }
        }
        return ImmutableSet.copyOf(foundVertices);

    }

    /**
     * @param boundary
     * @return the member of boundary with the shortest path from the root vertex
     */
    public Vertex findMasterVertex(Set<? extends Vertex> boundary) {
        Vertex masterVertex = null;
        int minPathSizeToRoot = Integer.MAX_VALUE;
        // The strict comparison keeps the first vertex met when path sizes tie; an empty boundary
        // leaves the result null.
        for (Vertex vertex : boundary) {
            final int pathSize = rootVertex.findPath(vertex).size();
            if (pathSize < minPathSizeToRoot) {
                minPathSizeToRoot = pathSize;
                masterVertex = vertex;
            }
        }
        return masterVertex;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataTree: " + getName() + "(" + getId() + ")");
        sb.append(rootVertex.toStringRecursively(0));
        return sb.toString();
    }
}
