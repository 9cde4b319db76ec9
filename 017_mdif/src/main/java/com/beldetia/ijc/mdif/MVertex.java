/*
 * A node of an in-memory data tree that holds its entity, its tree, the edge leading into it (null
 * at the root) and its outgoing edges. addEdge builds an MEdge, and that edge constructs its own
 * destination vertex, so the tree grows by one vertex per edge. removeEdge invalidates the edge,
 * which walks down and marks every vertex below it invalid and detaches the edges, and then fires
 * an "edges" change. addVertex builds a child entity, the relationship to it and the connecting
 * edge in one call, registering the entity and relationship in the schema.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.PropertyChangeEventWithEnv;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Map;

public class MVertex implements DFDataTree.Vertex {
    /**
     * Mutable and unsynchronized; getEdges hands out this same list.
     */
    private final List<DFDataTree.Edge> edges;
    private final DFEntity entity;
    private final DFDataTree dataTree;
    private final DFDataTree.Edge incomingEdge; // null in case of root vertex
    private final PropertyChangeSupport pcs;
    /**
     * Volatile so that readers on other threads see the change to false made by invalidate without
     * locking.
     */
    private volatile boolean valid;


    public MVertex(DFEntity entity, DFDataTree dataTree, DFDataTree.Edge incomingEdge) {
        this.entity = entity;
        this.dataTree = dataTree;
        this.incomingEdge = incomingEdge;
        this.valid = true;
        this.pcs = new PropertyChangeSupport(this);
        this.edges = Lists.newArrayList();
    }

    //<editor-fold defaultstate="collapsed" desc="--- Vertex ---">

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public DFDataTree.Edge getIncomingEdge() {
        return incomingEdge;
    }

    @Override
    public List<DFDataTree.Edge> getEdges() {
        return edges;
    }

    @Override
    public DFDataTree.Edge addEdge(DFRelationship.Direction relationshipDir, DFEnvironmentRW env) {
        // The destination vertex's entity is taken from the direction's destination field; unlike
        // removeEdge, no property change is fired and env is not used.
        MEdge edge = new MEdge(relationshipDir, this, relationshipDir.getDestField().getEntity(), dataTree);
        edges.add(edge);
        return edge;
    }

    public void removeEdge(DFDataTree.Edge edge, DFEnvironmentRW env) {
        ((MEdge)edge).invalidate();
        // The copy is taken before removal so the event's old value differs from the new one;
        // PropertyChangeSupport fires nothing when old and new are equal, so removing an edge that
        // is not in the list sends no event.
        ImmutableList<DFDataTree.Edge> origEdges = ImmutableList.copyOf(edges);
        edges.remove(edge);
        // The new value is the live list itself, so listeners that keep it will see later edits.
        pcs.firePropertyChange(new PropertyChangeEventWithEnv(this, "edges", origEdges, edges, env));
    }

    public boolean isValid() {
        return valid;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    //</editor-fold >

    //<editor-fold defaultstate="collapsed" desc="--- extended Vertex ---">

    public MVertex addVertex(DFRelationship.Type relType, String childEtyID, String foreignKeyID, String relationshipId, Map<Comparable<?>, Map<String, Object>> childData){
        // The schema must be an MSchema because the new entity and relationship are added to its
        // internal lists.
        MSchema schema = (MSchema) this.getEntity().getSchema();

        // The child entity's id and name fields are all set to childEtyID, and its provider is
        // filled with childData keyed by row id and then by field id.
        MEntity childEntity =  MEntity.createStandardEntity(schema, childEtyID, childEtyID, childEtyID);
        childEntity.getDataProvider().setData(childData);
        schema.getMEntities().add(childEntity);

        MRelationship rel = null;
        // For ONE_TO_MANY the foreign key lives on the child, so the relationship runs from this
        // entity's id field to the child's integer field foreignKeyID; for MANY_TO_ONE and
        // ONE_TO_ONE the key is made on this entity and points at the child's id field; any other
        // type throws.
        if (relType == DFRelationship.Type.ONE_TO_MANY) {
            MField childTableRootIdField = MField.getOrCreateIntegerField(childEntity, foreignKeyID, foreignKeyID, foreignKeyID);
            rel = MRelationship.createRelationShip(relationshipId,  this.getEntity().getIdField(), childTableRootIdField, relType);
        }else if (relType == DFRelationship.Type.MANY_TO_ONE || relType == DFRelationship.Type.ONE_TO_ONE) {
            MField masterTableRootIdField = MField.getOrCreateIntegerField(this.getEntity(), foreignKeyID, foreignKeyID, foreignKeyID);
            rel = MRelationship.createRelationShip(relationshipId, masterTableRootIdField, childEntity.getIdField(), relType);
        } else {
            throw new IllegalArgumentException("invalid relation type: " + relType);
        }
        schema.getMRelationships().add(rel);
        // The edge follows the relationship's forward direction and gets a fresh MEnvironment, and
        // its destination is the new child vertex that is returned.
        DFDataTree.Edge edge =  addEdge(rel.getForward(), new MEnvironment());
        return (MVertex) edge.getDestination();
    }


    //</editor-fold >

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("entity", entity)
                .toString();
    }

    /**
     * Called through MEdge.invalidate: it first invalidates every outgoing edge, so the whole
     * subtree below goes invalid, then clears valid and fires "valid" from true to false.
     */
    private void invalidate() {
        for (DFDataTree.Edge edge : getEdges()) {
            ((MEdge)edge).invalidate();
        }
        this.valid = false;
        this.pcs.firePropertyChange("valid", Boolean.TRUE, Boolean.FALSE);
    }

        //<editor-fold defaultstate="collapsed" desc="--- MEdge  ---">
    final static class MEdge implements DFDataTree.Edge {
        private final DFRelationship.Direction relationshipDir;
        private MVertex origin;
        private MVertex destination;

        /**
         * Private, so edges are made only through addEdge; the destination vertex is built here
         * with this edge as its incoming edge.
         */
        private MEdge(DFRelationship.Direction relationshipDir, DFDataTree.Vertex origin, DFEntity entity, DFDataTree dataTree) {
            this.relationshipDir = relationshipDir;
            this.origin = (MVertex)origin;
            this.destination = new MVertex(entity, dataTree, this);
        }

        @Override
        public DFRelationship.Direction getRelationshipDir() {
            return relationshipDir;
        }

        @Override
        public DFDataTree.Vertex getOrigin() {
            return origin;
        }

        @Override
        public DFDataTree.Vertex getDestination() {
            return destination;
        }

        public void invalidate() {
            // The destination is invalidated before the references are cleared because the call
            // needs them; afterwards getOrigin and getDestination return null.
            destination.invalidate();
            origin = null;
            destination = null;
        }


    }
    //</editor-fold >

}
