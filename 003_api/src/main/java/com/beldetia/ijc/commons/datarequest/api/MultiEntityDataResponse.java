/*
 * Collects one response per entity for a set of vertices in a data tree, then merges them into a
 * single relational table keyed by the master entity's row ids. The constructor adds the
 * transitive vertices that the tree reports as missing, and it picks the master vertex. add()
 * registers responses, and merge() runs only once the number of responses equals the number of
 * vertices. Merging copies the master data first. It then walks the tree down from the master
 * vertex and, for each master row, writes each child's id and field values into columns: as single
 * values, or as parent-to-value multimaps when a one-to-many or many-to-many edge lies on the
 * path.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.beldetia.ijc.commons.datarequest.api.DirectionType.MANY_TO_MANY;
import static com.beldetia.ijc.commons.datarequest.api.DirectionType.ONE_TO_MANY;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Iterables.contains;

/**
 * <p>Handles responses from multiple entities and groups them into a single response with tables connected with (some)
 * entity relations</p>
 */
public final class MultiEntityDataResponse {

    private static final Logger LOG = Logger.getLogger(MultiEntityDataResponse.class.getName());
    /**
     * Shared by all instances and incremented atomically, so each response gets a distinct tag
     * such as MEDR-1 or MEDR-2 within the JVM. The tag is used in log messages and in toString.
     */
    private final static AtomicLong ID_SEQ = new AtomicLong(0);
    private final static String ID_PREFIX = "MEDR-";

    /**
     * Vertices the data tree reports as missing from the requested set. They are merged into
     * vertices, so they need responses too.
     */
    private final Set<Vertex> transitiveVertices;

    private final Set<EntityDataResponse> entityDataResponses = Sets.newHashSet();
    /**
     * Immutable union of the requested and transitive vertices. Its size is the response count
     * that isValid expects.
     */
    private final Set<Vertex> vertices;
    private final DataTree dataTree;
    private final String id;
    private final Vertex masterVertex;

    public MultiEntityDataResponse(DataTree dataTree, Set<? extends Vertex> vertices) {
        // An empty vertex set is rejected with IllegalStateException before the tree is queried.
        checkState(!vertices.isEmpty(), "Vertices are empty.");
        this.dataTree = dataTree;
        this.transitiveVertices = dataTree.findMissingTransitiveVertices(vertices);
        this.vertices = ImmutableSet.<Vertex>builder().addAll(vertices).addAll(transitiveVertices).build();
        // The master is chosen from the requested vertices only, not from the transitive ones.
        this.masterVertex = dataTree.findMasterVertex(vertices);
        this.id = ID_PREFIX + ID_SEQ.addAndGet(1);
        // With the supplier form, the message is built only when FINE logging is enabled.
        LOG.log(Level.FINE, () -> MessageFormat
                .format("{0} created: dataTree:{1}, masterVertex:{2}, vetices:{3}, transitiveVertices:{4}",
                        id,
                        this.dataTree.getName(),
                        masterVertex.getEntity().getName(),
                        this.vertices,
                        this.transitiveVertices));
    }

    public Set<Vertex> getTransitiveVertices() {
        return transitiveVertices;
    }

    public void add(EntityDataResponse response) {
        // Duplicates are detected through the response's own equals and hashCode, because the set
        // is a HashSet.
        checkState(!entityDataResponses.contains(response),
                "A response '" + response + "' has been already registered");

        // The response is matched to a vertex by entity id, searching from the tree root. A null
        // match, or a vertex outside the widened set, makes the add fail.
        Vertex vertex = dataTree.getRootVertex().findVertex(response.getEntity().getId());
        checkState(vertex != null && vertices.contains(vertex), "No vertex match response '" + response + "'.");
        entityDataResponses.add(response);
        LOG.log(Level.FINEST,
                () -> MessageFormat.format("{0} add(): entity:{1}, data:{2}",
                        id,
                        response.getEntity().getName(),
                        response.getData()));
    }

    public boolean hasSomeEntities() {
        return !entityDataResponses.isEmpty();
    }

    public RelationalData merge() {
        // Merging fails fast when nothing has been added or when the response count differs from
        // the vertex count. The error message lists the vertices that have no response.
        checkState(!entityDataResponses.isEmpty(), "trying to merge empty multi-entity response");
        checkState(isValid(),
                "Some entity responses are missing: %s", Iterables.toString(getMissingResponses()));

        EntityDataResponse masterResponse = findEntityResponse(masterVertex).get();
        RelationalData masterData = masterResponse.getData();
        LOG.log(Level.FINEST, () -> MessageFormat.format("{0} merge(): masterData:{1}",
                id, masterData));

        // An empty master gives an empty result without looking at child data, since every merged
        // row is keyed by a master row id.
        if (masterData.isEmpty()) {
            return ImmutableRelationalData.empty();
        }

        // Rows are fixed to the master's row ids and columns to getFieldIds. Children only fill
        // cells in those rows.
        ImmutableRelationalData.Builder dataAccumulator =
                ImmutableRelationalData.builder(masterData.rowIds(), getFieldIds());

        // Order matters: master values go in first, and descendants are handled top-down so each
        // child can read its parent's id column, written one level earlier.
        accumulateDataFromMaster(masterResponse, dataAccumulator);
        accumulateDataFromDescendants(masterVertex, dataAccumulator);
        return dataAccumulator.build();
    }

    /**
     * Columns are the id field of every non-master entity plus every data field of every response.
     * The master's id field is left out on purpose: when the parent id field is absent from the
     * accumulator, filterForMasterRow treats the master as the parent.
     */
    private Set<String> getFieldIds() {
        Set<String> fieldIds = Sets.newHashSet();
        for (EntityDataResponse response : entityDataResponses) {
            Entity entity = response.getEntity();
            if (!entity.getId().equals(masterVertex.getEntityId())) {
                fieldIds.add(entity.getIdFieldId());
            }
        }
        for (EntityDataResponse response : entityDataResponses) {
            fieldIds.addAll(response.getData().fieldIds());
        }
        LOG.log(Level.FINE, () -> MessageFormat.format("{0} getFieldIds():{1}", id, fieldIds));
        return fieldIds;
    }

    /**
     * Appends all descendant (down the tree) data of vertex to dataAccumulator.
     *
     * @param vertex         top vertex
     * @param dataAccumulator accumulator of all data
     */
    private void accumulateDataFromDescendants(Vertex vertex, ImmutableRelationalData.Builder dataAccumulator) {
        List<Edge> outgoingEdges = vertex.getEdges();

        // Each child that has a response is merged using the current vertex's id field as its
        // parent column, and only after that does the walk recurse into it, so a grandchild finds
        // its parent's ids already stored. A child without a response is skipped together with its
        // whole subtree.
        for (Edge outgoingEdge : outgoingEdges) {
            Vertex childVertex = outgoingEdge.getDestination();
            Optional<EntityDataResponse> childResponse = findEntityResponse(childVertex);
            if (childResponse.isPresent()) {
                boolean hasPathXToMany = hasPathToMasterXToManyEdge(outgoingEdge);
                accumulateDataFromNonMaster(childResponse.get(), dataAccumulator, vertex.getEntity().getIdFieldId(),
                        hasPathXToMany);

                accumulateDataFromDescendants(childVertex, dataAccumulator);
            }
        }
    }

    /**
     * Climbs through incoming edges while the origin is in the vertex set, and returns true at the
     * first one-to-many or many-to-many edge. Example: master to B is one-to-many and B to C is
     * another type. For the B-to-C edge the type check fails, the climb reaches master-to-B and
     * returns true, so C's values are stored as multimaps. The climb returns false at a vertex
     * with no incoming edge or at an origin outside the set.
     */
    private boolean hasPathToMasterXToManyEdge(Edge edge) {
        Vertex origin = edge.getOrigin();
        if (vertices.contains(origin)) {
            DirectionType directionType = edge.getDirectionType();
            if (directionType == ONE_TO_MANY || directionType == MANY_TO_MANY) {
                return true;
            }
            Optional<Edge> incomingEdge = origin.getIncomingEdge();
            if (incomingEdge.isPresent()) {
                return hasPathToMasterXToManyEdge(incomingEdge.get());
            }
        }
        return false;
    }

    /**
     * Linear search by entity id. Returns the first match, or absent when no response for that
     * entity was added.
     */
    private Optional<EntityDataResponse> findEntityResponse(Vertex vertex) {
        for (EntityDataResponse response : entityDataResponses) {
            if (response.getEntity().getId().equals(vertex.getEntity().getId())) {
                return Optional.of(response);
            }
        }
        return Optional.absent();
    }

    /**
     * Valid when the number of registered responses equals the number of requested plus transitive
     * vertices.
     */
    public boolean isValid() {
        return this.entityDataResponses.size() == this.vertices.size();
    }

    private Set<Vertex> getMissingResponses() {
        // Starts from all vertices and removes the vertex of each registered response, looked up
        // below the master vertex. The result is used only in merge's error message.
        Set<Vertex> missingVertices = Sets.newHashSet(this.vertices);
        for (EntityDataResponse edr : entityDataResponses) {
            missingVertices.remove(masterVertex.findVertex(edr.getEntity().getId()));
        }
        return missingVertices;
    }

    /**
     * Appends master's data to dataAccumulator.
     *
     * @param dataAccumulator accumulator of all data
     */
    private void accumulateDataFromMaster(EntityDataResponse response, ImmutableRelationalData.Builder dataAccumulator) {
        // Rejects any response that is not the master's. The master data is copied as is and
        // supplies both the rows and the master's own fields.
        checkState(response.getEntity().getId().equals(masterVertex.getEntityId()), "must be master");

        final RelationalData responseData = response.getData();

        LOG.log(Level.FINEST,
                () -> MessageFormat.format("{0} accumulating master data of {1}. Master data:{2}",
                        id,
                        response.getEntity().getName(),
                        responseData));

        dataAccumulator.putAll(responseData);
    }

    private void accumulateDataFromNonMaster(EntityDataResponse response,
                                             ImmutableRelationalData.Builder dataAccumulator,
                                             String parentFieldId,
                                             boolean hasPathXToMany) {
        // Maps each parent id to the child ids linked to it in this response.
        final Multimap<Comparable<?>, Comparable<?>> parentIDToChildIDs = response.getParentIDToChildIDsMapping();

        final RelationalData responseData = response.getData();

        LOG.log(Level.FINEST,
                () -> MessageFormat.format("{0} accumulating child data of {1}. Child data:{2}",
                        id,
                        response.getEntity().getName(),
                        responseData));


        // For every master row, gathers the child ids reachable from that row's parent ids. A row
        // with none gets no values for this entity's columns.
        for (Comparable<?> masterId : dataAccumulator.getRowIds()) {
            final Multimap<Comparable<?>, Comparable<?>> parentIdToChildIdsForMasterRow =
                    filterForMasterRow(masterId, parentIDToChildIDs, parentFieldId, dataAccumulator);
            if (parentIdToChildIdsForMasterRow.isEmpty()) {
                continue;
            }
            // id
            putValue(dataAccumulator,
                    masterId,
                    response.getEntity().getIdFieldId(),
                    parentIdToChildIdsForMasterRow,
                    hasPathXToMany);
            // data
            for (String fieldId : responseData.fieldIds()) {
                // For each field, builds one parent-to-value entry per child, in child order. For
                // example, parent 7 with children 20 and 21 gives {7: [value of 20, value of 21]}.
                // LinkedListMultimap keeps insertion order and allows repeated equal values.
                Multimap<Comparable<?>, Object> multimap = LinkedListMultimap.create();
                for (Comparable<?> parentId : parentIdToChildIdsForMasterRow.keySet()) {
                    for (Comparable<?> childId : parentIdToChildIdsForMasterRow.get(parentId)) {
                        Object value = responseData.value(childId, fieldId);
                        multimap.put(parentId, value);
                    }
                }
                // Uses the same shape as the id column: a multimap on an x-to-many path, a single
                // value otherwise.
                putValue(dataAccumulator, masterId, fieldId, multimap, hasPathXToMany);
            }
        }
    }

    /**
     * Returns the parent-to-child id mapping restricted to the parents of one master row.
     */
    private static Multimap<Comparable<?>, Comparable<?>> filterForMasterRow(Comparable<?> masterId,
                                                                             Multimap<Comparable<?>, Comparable<?>> parentChildIdMapping,
                                                                             String parentFieldId,
                                                                             ImmutableRelationalData.Builder dataAccumulator) {
        Multimap<Comparable<?>, Comparable<?>> multimap = ArrayListMultimap.create();
        // master row id doesn't have parent id field, the master object id is the parent id
        boolean isParentMaster = !contains(dataAccumulator.getFieldIds(), parentFieldId);
        Object parentIdValue = (isParentMaster) ? masterId : dataAccumulator.getValue(masterId, parentFieldId);

        // When the parent is not the master, its id comes from the column filled one level up.
        // That cell is a multimap if that level lay on an x-to-many path, and then all of its
        // values are used as parent ids. A to-one cell holds a single id, such as 20, which looks
        // up 20's children directly.
        if (parentIdValue instanceof Multimap) {
            for (Comparable<?> parentId : ((Multimap<Comparable<?>, Comparable<?>>) parentIdValue).values()) {
                multimap.putAll(parentId, parentChildIdMapping.get(parentId));
            }
        } else {
            Comparable<?> parentId = (Comparable<?>) parentIdValue;
            // Guava's Multimap.get returns an empty collection for a missing key, so a parent
            // without children adds nothing.
            multimap.putAll(parentId, parentChildIdMapping.get(parentId));
        }
        return multimap;
    }

    private void putValue(ImmutableRelationalData.Builder dataAccumulator,
                          Comparable<?> masterId,
                          String fieldId,
                          Multimap<Comparable<?>, ?> value,
                          boolean hasPathXToMany) {
        LOG.log(Level.FINEST,
                () -> MessageFormat
                        .format(
                                "{0} putValue(): hasPathXToMany:{1}, masterRowId:{2}, childFieldId:{3}, value:{4}",
                                id,
                                hasPathXToMany,
                                masterId,
                                fieldId,
                                value));
        // On an x-to-many path, the whole multimap becomes the cell, and it is skipped when it has
        // no keys. Otherwise exactly one parent and one value are required: {7: [20]} stores 20,
        // while {7: [20, 21]} fails with IllegalArgumentException.
        if (hasPathXToMany) {
            if (!value.keySet().isEmpty()) {
                dataAccumulator.putValue(masterId, fieldId, value);
            }
        } else {
            checkArgument(value.keySet().size() == 1, "Single value expected (rows > 1)");
            checkArgument(value.values().size() == 1, "Single field expected (fields > 1)");
            dataAccumulator.putValue(masterId, fieldId, value.values().iterator().next());
        }
    }

    @Override
    public String toString() {
        // Shows only the tag and the registered responses.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("entityDataResponses", this.entityDataResponses)
                .toString();
    }
}
