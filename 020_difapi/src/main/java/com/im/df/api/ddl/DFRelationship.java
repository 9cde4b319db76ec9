/*
 * Relationship between two entities, seen as a forward and a reverse Direction. Each direction
 * links a source field to a destination field and knows its type and its owner.
 */
package com.im.df.api.ddl;

public interface DFRelationship extends DFItem {

    Direction getForward();

    Direction getReverse();

    Type getRelationshipType();

    @Override
    DFItem.Handle<DFRelationship> getHandle();

    enum Type {
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }

    /**
     * One way through a relationship, from its source field to its destination field.
     */
    interface Direction {

        DFField getSrcField();

        DFField getDestField();

        Type getType();

        DFRelationship getOwner();

        boolean isForward();
    }
}
