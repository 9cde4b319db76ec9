/*
 * Node of a tree of entities linked by outgoing edges, with an optional reference to the edge that
 * leads into it; Gson serializes only the entity and the outgoing edges. Searches walk the tree
 * depth-first from this vertex through each edge's destination: findVertex returns the first
 * vertex whose entity id matches, and findPath returns the chain of edges leading to it. Equality
 * and hashing depend on the entity alone.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class Vertex implements Serializable {

    @Expose
    private final Entity entity;
    /**
     * Starts absent and is replaced only through setIncomingEdge; it is not marked for
     * serialization.
     */
    private Optional<Edge> incomingEdge;
    @Expose
    private List<Edge> edges;

    public Vertex(Entity entity) {
        this.entity = entity;
        this.incomingEdge = Optional.absent();
    }

    public Entity getEntity() {
        return entity;
    }

    public String getEntityId() {
        return getEntity().getId();
    }

    public void setIncomingEdge(Optional<Edge> incomingEdge) {
        this.incomingEdge = incomingEdge;
    }

    public Optional<Edge> getIncomingEdge() {
        return incomingEdge;
    }

    public void setEdges(List<? extends Edge> edges) {
        // Copies the given list, so later changes to the caller's list do not reach this vertex.
        this.edges = Lists.newArrayList(edges);
    }

    public List<Edge> getEdges() {
        // Never returns null: an unset edge list reads as empty, and the returned view cannot be
        // modified.
        return edges == null ? Collections.<Edge>emptyList() : Collections.unmodifiableList(edges);
    }

    /**
     * Checks this vertex first, then each edge's subtree in list order, and returns null when
     * nothing in the subtree matches; a null id throws a NullPointerException here.
     */
    public Vertex findVertex(String entityId) {
        if (entityId.equals(getEntityId())) {
            return this;
        }

        for (Edge edge : getEdges()) {
            Vertex vertex = edge.getDestination().findVertex(entityId);
            if (vertex != null) {
                return vertex;
            }
        }
        return null;
    }

    public List<Edge> findPath(Vertex vertex) throws DataRequestException {
        List<Edge> path = Lists.newArrayList();
        // The helper appends edges while its recursion unwinds, so the list comes back destination
        // first; reversing it puts the edge leaving this vertex first. For a->b->c the helper
        // yields [b->c, a->b], returned as [a->b, b->c].
        if (findPath(path, vertex.getEntityId())) {
            Collections.reverse(path);
            return path;
        } else {
            // Searching for this vertex itself gives an empty path, not this exception.
            throw new DataRequestException("no path from " + getEntity() + " to " + vertex.getEntity());
        }
    }

    /**
     * Returns true once the id is reached in this subtree, having added the edges from here to it;
     * a branch that fails adds nothing to the list.
     */
    private boolean findPath(List<Edge> path, String entityId) {
        if (Objects.equal(getEntityId(), entityId)) {
            return true;
        }
        for (Edge edge : getEdges()) {
            Vertex destination = edge.getDestination();
            if (destination.findPath(path, entityId)) {
                path.add(edge);
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entity);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        return Objects.equal(this.entity, ((Vertex) obj).entity);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("entity", entity)
                .toString();
    }

    String toStringRecursively(int padding) {
        StringBuilder sb = new StringBuilder();
        // Each destination is printed after its direction label, left-padded to the given width,
        // and each deeper level adds four to that width; a label longer than the width is kept
        // whole.
        sb.append(Strings.nullToEmpty(entity.getName()) + "(" + Strings.nullToEmpty(entity.getId()) + ")");
        sb.append("\n");
        if (edges != null) {
            for (Edge edge : edges) {
                sb.append(pad(edge.getDirectionType().toString() + ": ", padding));
                sb.append(edge.getDestination().toStringRecursively(padding + 4));
            }
        }

        return sb.toString();
    }

    private static String pad(String string, int level) {
        return Strings.padStart(string, level, ' ');
    }
}
