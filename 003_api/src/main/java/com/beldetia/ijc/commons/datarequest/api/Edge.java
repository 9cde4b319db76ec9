/*
 * Immutable directed link between two vertices, recording the kind of relation and the field id
 * used on each side.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public final class Edge implements Serializable {
    @Expose
    private final DirectionType directionType;
    private final Vertex origin;
    @Expose
    private final Vertex destination;

    @Expose
    private final String sourceFieldId;
    @Expose
    private final String destinationFieldId;

    /**
     * Only the two field ids are null-checked; the direction type and both vertices are stored as
     * given.
     */
    public Edge(DirectionType directionType, Vertex origin, Vertex destination, String sourceFieldId, String destinationFieldId) {
        this.directionType = directionType;
        this.origin = origin;
        this.destination = destination;
        this.sourceFieldId = Preconditions.checkNotNull(sourceFieldId, "sourceFieldId");
        this.destinationFieldId = Preconditions.checkNotNull(destinationFieldId, "destinationFieldId");
    }

    public DirectionType getDirectionType() {
        return directionType;
    }

    public Vertex getOrigin() {
        return origin;
    }

    public Vertex getDestination() {
        return destination;
    }

    public String getSourceFieldId() {
        return sourceFieldId;
    }

    public String getDestinationFieldId() {
        return destinationFieldId;
    }

    /**
     * Reads the entity names of both vertices, so origin and destination must be non-null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .addValue(origin.getEntity().getName() + " --> " + destination.getEntity().getName())
                .add("type", directionType).toString();
    }

}
