/*
 * Describes what to fetch from a data tree, as a tree of per-entity vertex requests rooted at a
 * chosen vertex. The tree starts with only its root and grows through getVertexRequest, which
 * replays the data tree's path to a vertex and creates any missing nodes, linked by QEdge objects
 * that carry the edge's direction type. Each vertex request holds field requests limited either by
 * a row count or by an index into its stored parent-id lists, plus optional selected ids and
 * fetching settings. toString prints the whole request tree recursively with growing indentation.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * <p>Data structure representing request for relational data.</p>
 */
public class RelationalDataRequest {

    private DataTree dataTree;
    private VertexRequest rootVertexRequest;

    /**
     * Initiates request for full tree.
     *
     * @param dataTree data tree provider
     */
    public RelationalDataRequest(DataTree dataTree) {
        // Roots the request at the tree root, so any vertex of the tree can later be requested.
        this(dataTree, dataTree.getRootVertex());
    }

    /**
     * Initiates request for only required vertex, root entity will be vertex's entity.
     */
    public RelationalDataRequest(DataTree dataTree, Vertex vertex) {
        // Only the root node is created here; deeper nodes are added on demand by
        // getVertexRequest.
        rootVertexRequest = new VertexRequest(vertex.getEntity());
        this.dataTree = checkNotNull(dataTree, "dataTree");
        VertexRequestGroup group = new VertexRequestGroup();
        group.addVertexRequest(rootVertexRequest);
    }

    public String getDataTreeId() {
        return dataTree.getId();
    }

    public DataTree getDataTree() {
        return dataTree;
    }

    public VertexRequest getRootVertexRequest() {
        return rootVertexRequest;
    }

    /**
     * Return (eventually new created) request for vertex.
     */
    public VertexRequest getVertexRequest(Vertex vertex) {
        // Reuses an existing node for the vertex's entity. Otherwise the data tree's path from its
        // root to the vertex is replayed.
        VertexRequest request = findVertexRequest(rootVertexRequest, vertex);
        if (request == null) {
            List<Edge> path = dataTree.getRootVertex().findPath(vertex);
            VertexRequest parentVertexRequest = rootVertexRequest;
            // Edges above the request root are skipped. belowRoot turns true on the edge whose
            // destination is the request root, and continue skips that edge too, so the next edge
            // attaches to the root node. Example: tree A-B-C, request rooted at B, vertex C. A-B
            // is skipped and sets belowRoot, then B-C creates C under B.
            boolean belowRoot = Objects.equal(rootVertexRequest.getEntity().getId(),
                    dataTree.getRootVertex().getEntityId());
            for (Edge edge : path) {
                if (!belowRoot) {
                    belowRoot = Objects.equal(rootVertexRequest.getEntity().getId(),
                            edge.getDestination().getEntityId());
                    continue;
                }
                // Nodes already built for a destination are reused, so requesting C and then a
                // vertex below C extends one shared branch.
                VertexRequest childVertex = findVertexRequest(rootVertexRequest, edge.getDestination());
                if (childVertex == null) {
                    childVertex = new VertexRequest(edge.getDestination().getEntity());
                    // The child records its incoming edge, the parent records the outgoing edge,
                    // and the child joins the parent's group, all in one step.
                    QEdge qedge = new QEdge(edge.getDirectionType(),
                            parentVertexRequest, childVertex);
                    childVertex.setIncomingEdge(Optional.of(qedge));
                    parentVertexRequest.addEdge(qedge);
                    parentVertexRequest.getVertexRequestGroup().addVertexRequest(childVertex);
                }
                parentVertexRequest = childVertex;

            }
            // The last node on the path is the result. If the vertex is not below the request
            // root, the loop never descends and the root node is returned, which the check below
            // rejects unless the entities match.
            request = parentVertexRequest;
        }
        checkState(Objects.equal(request.getEntity().getId(), vertex.getEntityId()));
        return request;
    }

    /**
     * Depth-first search of the request tree by entity id. Returns the first match, or null.
     */
    private static VertexRequest findVertexRequest(VertexRequest request, Vertex vertex) {
        if (Objects.equal(request.getEntity().getId(), vertex.getEntityId())) {
            return request;
        }
        for (QEdge edge : request.getEdges()) {
            VertexRequest found = findVertexRequest(edge.getDestination(), vertex);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Holds query metadata for entity vertex.
     */
    public final class VertexRequest {

        /**
         * Starts at 1 until changed through setMaxNumberOfParentIDsDuringFetching.
         */
        private int maxNumberOfParentIDsDuringFetching = 1;

        private Entity entity;

        private final List<FieldRequest> fields = Lists.newArrayList();

        private Optional<QEdge> incomingEdge;

        private final List<QEdge> edges = Lists.newArrayList();

        /**
         * Distinct parent-id lists referenced by FieldRequest.idsIndex. Lists are only ever
         * appended, so an index keeps pointing at the same list.
         */
        private final List<List<? extends Comparable<?>>> requiredIDsLists;

        private boolean fetchIDsForAllParents;

        /**
         * Null until setSelectedIds is called; toString prints it only once it is set.
         */
        private List<? extends Comparable<?>> selectedIds;

        private VertexRequestGroup vertexRequestGroup;

        private VertexRequest(Entity entity) {
            this.entity = entity;
            this.incomingEdge = Optional.absent();
            requiredIDsLists = Lists.newArrayList();
        }

        private void addEdge(QEdge edge) {
            edges.add(edge);
        }

        public Entity getEntity() {
            return entity;
        }

        private void setIncomingEdge(Optional<QEdge> incomingEdge) {
            this.incomingEdge = incomingEdge;
        }

        public Optional<QEdge> getIncomingEdge() {
            return incomingEdge;
        }

        /**
         * Entities connected to this one
         */
        public List<QEdge> getEdges() {
            return Collections.unmodifiableList(edges);
        }

        /**
         * Possible (extra) selection criteria.
         */
        public void setSelectedIds(List<? extends Comparable<?>> selectedIds) {
            // Copies the ids into an immutable list, so later changes to the caller's list do not
            // reach the request. Guava's immutable lists reject null elements.
            this.selectedIds = new ImmutableList.Builder().addAll(selectedIds).build();
        }

        public List<? extends Comparable<?>> getSelectedIds() {
            return selectedIds;
        }

        /**
         * Fields to be requested for this vertex.
         */
        public List<FieldRequest> getFields() {
            // Read-only view of the live list, so field requests added later show through it.
            return Collections.unmodifiableList(fields);
        }

        private void addFieldRequest(FieldRequest field) {
            this.fields.add(field);
        }

        /**
         * Add field to be fetched
         *
         * @param fieldId wanted field
         * @param rowCount number of allowed rows
         */
        public void addFieldRequest(String fieldId, int rowCount) {
            // As an inner class, this can compare itself with the enclosing request's root.
            // Row-count limits are refused for the root node.
            if (this == rootVertexRequest) {
                throw new IllegalArgumentException("It's not allowed to add field request with required rowCount " +
                        "for root VertexRequest.");
            }
            // -1 marks idsIndex as unused for a row-count request.
            addFieldRequest(new FieldRequest(fieldId, rowCount, -1));
        }

        /**
         * @param fieldId  id of field in field recordset to fetch
         * @param ids allowed parent IDs
         */
        public void addFieldRequest(String fieldId, List<? extends Comparable<?>> ids) {
            // An empty id list adds no field request at all. Otherwise the field request points to
            // the index of an equal stored list.
            if (!ids.isEmpty()) {
                addFieldRequest(new FieldRequest(fieldId, -1, addRequiredIDs(ids)));
            }
        }

        public boolean wantsToFetchIDsForMultipleParents() {
            return fetchIDsForAllParents;
        }

        public void setFetchIDsForMultipleParents() {
            this.fetchIDsForAllParents = true;
        }

        public VertexRequestGroup getVertexRequestGroup() {
            return vertexRequestGroup;
        }

        void setVertexRequestGroup(VertexRequestGroup vertexRequestGroup) {
            this.vertexRequestGroup = vertexRequestGroup;
        }

        public int getMaxNumberOfParentIDsDuringFetching() {
            return maxNumberOfParentIDsDuringFetching;
        }

        public void setMaxNumberOfParentIDsDuringFetching(int maxNumberOfParentIDsDuringFetching) {
            this.maxNumberOfParentIDsDuringFetching = maxNumberOfParentIDsDuringFetching;
        }

        /**
         * Union of all required lists in first-seen order, without repeats: [1, 2] and [2, 3] give
         * [1, 2, 3].
         */
        public List<? extends Comparable<?>> getAllIDs() {
            Set<Comparable<?>> allIDs = Sets.newLinkedHashSet();
            for (List<? extends Comparable<?>> ids : requiredIDsLists) {
                allIDs.addAll(ids);
            }
            return ImmutableList.copyOf(allIDs);
        }

        /**
         * indexOf compares lists element by element, in order. So [1, 2] added twice returns index
         * 0 both times, while [2, 1] gets a new index. A copy is stored, so the caller's list
         * cannot alter an index's contents later.
         */
        private int addRequiredIDs(List<? extends Comparable<?>> requiredIDs) {
            // Collapse similar queries into single ID list
            int idx = requiredIDsLists.indexOf(requiredIDs);
            if (idx == -1) {
                idx = requiredIDsLists.size();
                requiredIDsLists.add(Lists.newArrayList(requiredIDs));
            }

            return idx;
        }

        @Override
        public String toString() {
            return toString(0);
        }

        public String toString(int level) {
            // Each nesting level adds two spaces, and pad adds one more. Continuation lines of the
            // fields list get iLevel + 9 spaces, which lines them up under the first field after
            // the eight-character "fields: " label.
            int iLevel = level * 2 + 1;

            StringBuilder sb = new StringBuilder("VertexRequest@").append(System.identityHashCode(this)).append('\n');
            String fieldsString = Joiner.on("\n" + Strings.repeat(" ", iLevel + 9)).join(fields);

            sb.append(Joiner.on('\n').join(
                    pad("entity: " + entity, iLevel),
                    pad("maxNumberOfParentIDsDuringFetching: " + maxNumberOfParentIDsDuringFetching, iLevel),
                    pad("fetchIDsForAllParents: " + fetchIDsForAllParents, iLevel),
                    pad("fields: " + fieldsString, iLevel)
                    ));

            if (selectedIds != null) {
                sb.append(pad("selectedIds: " + Iterables.toString(selectedIds), iLevel));
            }
            sb.append('\n');
            for (List<? extends Comparable<?>> list : requiredIDsLists) {
                sb.append(pad("requiredIDsList:" + Iterables.toString(list), iLevel));
            }

            sb.append('\n');

            // The sort line is printed only for the node that its group reports as master.
            if (getVertexRequestGroup().getMasterVertex() == this) {
                sb.append(pad("sort: " + Iterables.toString(getVertexRequestGroup().getSorts()), iLevel) + "\n");
            }

            // Each edge prints its destination at level + 1, so the two toString methods recurse
            // down the request tree.
            sb.append(pad("edges: " + Iterables.toString(Iterables.transform(edges, QEdge.toStringFunction(level)))
                    , iLevel));

            return sb.toString();
        }
    }

    /**
     * One requested field, limited either by a row count or by the index of a required-ids list in
     * its vertex request; the unused value is -1.
     */
    public static final class FieldRequest {

        private final String fieldId;

        private final int rowCount;
        private final int idsIndex;

        private FieldRequest(String fieldId, int rowCount, int idsIndex) {
            this.fieldId = fieldId;
            this.rowCount = rowCount;
            this.idsIndex = idsIndex;

            checkNotNull(fieldId, "fieldId");
            // Since == binds tighter than ^, exactly one of the two values must be -1: (5, -1) and
            // (-1, 0) pass, while (-1, -1) and (5, 0) fail.
            checkState(rowCount == -1 ^ idsIndex == -1, "Only one of rowCount or idsIndex must be valid.");
        }

        public int getRowCount() {
            return rowCount;
        }

        public int getIdsIndex() {
            return idsIndex;
        }

        public String getFieldId() {
            return fieldId;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(FieldRequest.class)
                    .add("fieldId", fieldId)
                    .add("idsIndex", idsIndex)
                    .add("rowCount", rowCount)
                    .toString();
        }
    }

    /**
     * Directed link between two vertex requests, carrying the direction type copied from the data
     * tree edge.
     */
    public static final class QEdge implements Serializable {

        private static final long serialVersionUID = 1L;

        private final DirectionType directionType;
        private final VertexRequest origin;
        private final VertexRequest destination;

        private QEdge(DirectionType directionType, VertexRequest origin, VertexRequest destination) {
            this.directionType = directionType;
            this.destination = destination;
            this.origin = origin;
        }

        public VertexRequest getOrigin() {
            return origin;
        }

        public VertexRequest getDestination() {
            return destination;
        }

        public DirectionType getDirectionType() {
            return directionType;
        }

        @Override
        public String toString() {
            return toString(0);
        }

        public String toString(int level) {
            return MoreObjects.toStringHelper(QEdge.class).add("directionType", directionType)
                    .addValue("\n " + pad("destination: " + destination.toString(level + 1), level * 2))
                    .toString();
        }

        /**
         * Wraps toString(level) as a Guava Function so that Iterables.transform can format the
         * edges while printing.
         */
        private static Function<QEdge, String> toStringFunction(final int level) {
            return new Function<QEdge, String>() {
                @Override
                public String apply(QEdge input) {
                    return input.toString(level);
                }
            };
        }
    }

    @Override
    public String toString() {
        // Prints the tree id and the root node; the root's toString prints the whole request tree.
        return MoreObjects.toStringHelper(this)
                .add("data tree id", dataTree.getId())
                .add("root", rootVertexRequest)
                .toString();
    }

    /**
     * Indents by level + 1 spaces, so even level 0 gets one space.
     */
    private static String pad(String string, int level) {
        return Strings.repeat(" ", level + 1) + string;
    }
}
