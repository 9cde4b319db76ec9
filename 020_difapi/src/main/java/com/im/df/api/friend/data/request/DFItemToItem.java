/*
 * Converts a data tree, with its vertices, edges and entities, into the request-side types.
 * createVertex recurses depth-first from the root: it builds each child subtree before the edge to
 * that child, then sets the edge as the child's incoming edge. createDirectionType gives each edge
 * the relationship type as seen from the direction's source side.
 */
package com.im.df.api.friend.data.request;

import com.beldetia.ijc.commons.datarequest.api.DataTree;
import com.beldetia.ijc.commons.datarequest.api.DirectionType;
import com.beldetia.ijc.commons.datarequest.api.Edge;
import com.beldetia.ijc.commons.datarequest.api.Entity;
import com.beldetia.ijc.commons.datarequest.api.Vertex;
import com.google.common.base.Optional;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns data framework items into the plain items of data requests.
 */
public final class DFItemToItem {

    private DFItemToItem() {
    }

    public static DataTree createDataTree(DFDataTree dataTree) {
        DataTree result = new DataTree(dataTree.getId(), createVertex(dataTree.getRootVertex()));
        result.setName(dataTree.getName());
        return result;
    }

    private static Entity createEntity(DFEntity entity) {
        Entity result = new Entity(entity.getId(), entity.getIdField().getId());
        result.setName(entity.getName());
        return result;
    }

    /**
     * The type of the relationship seen from the direction's source: a reverse direction of a
     * one-to-many relationship is many-to-one.
     */
    private static DirectionType createDirectionType(DFRelationship.Direction dir) {
        // Takes the type from the owning relationship when there is one, and otherwise from the
        // direction itself.
        DFRelationship.Type type = dir.getOwner() != null ? dir.getOwner().getRelationshipType() : dir.getType();
        // Only reverse directions are flipped: reverse ONE_TO_MANY becomes MANY_TO_ONE and vice
        // versa, a forward ONE_TO_MANY stays as it is, and other types pass through unchanged.
        if (!dir.isForward()) {
            if (type == DFRelationship.Type.ONE_TO_MANY) {
                type = DFRelationship.Type.MANY_TO_ONE;
            } else if (type == DFRelationship.Type.MANY_TO_ONE) {
                type = DFRelationship.Type.ONE_TO_MANY;
            }
        }
        // Matches enum constants by name, so Enum.valueOf throws IllegalArgumentException when
        // DirectionType has no constant with that name.
        return DirectionType.valueOf(type.name());
    }

    private static Vertex createVertex(DFDataTree.Vertex dfVertex) {
        Vertex vertex = new Vertex(createEntity(dfVertex.getEntity()));
        List<Edge> edges = new ArrayList<Edge>();
        for (DFDataTree.Edge dfEdge : dfVertex.getEdges()) {
            DFRelationship.Direction dir = dfEdge.getRelationshipDir();
            Vertex destination = createVertex(dfEdge.getDestination());
            // The edge gets the direction's source field id, then its destination field id.
            Edge edge = new Edge(createDirectionType(dir), vertex, destination, dir.getSrcField().getId(), dir.getDestField().getId());
            destination.setIncomingEdge(Optional.of(edge));
            edges.add(edge);
        }
        vertex.setEdges(edges);
        return vertex;
    }
}
