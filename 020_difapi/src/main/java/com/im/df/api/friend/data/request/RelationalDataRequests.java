/*
 * Answers a relational data request synchronously from a schema's providers. process finds the
 * data tree, then collect walks the request tree and the data tree together from the root. At each
 * vertex it decides whether to answer, derives the vertex's ids from its parent's ids through the
 * relationship provider, and builds a Response that reads field values from the entity's data
 * provider. Responses are listed parents before children.
 */
package com.im.df.api.friend.data.request;

import com.beldetia.ijc.commons.datarequest.api.Entity;
import com.beldetia.ijc.commons.datarequest.api.EntityDataResponse;
import com.beldetia.ijc.commons.datarequest.api.ImmutableRelationalData;
import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest.FieldRequest;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest.QEdge;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest.VertexRequest;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataResponse;
import com.beldetia.ijc.commons.datarequest.api.Statistic;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers data requests from a schema's data providers.
 */
public final class RelationalDataRequests {

    private RelationalDataRequests() {
    }

    /**
     * One response per requested vertex and per vertex between them. The top-most vertex with
     * field requests is the master: its rows are its required ids. The rows of each vertex below
     * are the rows related to its parent's rows through the tree's relationships.
     */
    public static RelationalDataResponse process(DFSchema schema, RelationalDataRequest request, DFEnvironmentRO env) {
        DFDataTree dataTree = schema.findItemById(request.getDataTreeId(), DFDataTree.class);
        // A request naming a tree the schema doesn't have fails at once instead of returning an
        // empty response.
        if (dataTree == null) {
            throw new IllegalArgumentException("No data tree " + request.getDataTreeId() + " in schema " + schema.getName());
        }
        final List<EntityDataResponse> responses = new ArrayList<EntityDataResponse>();
        // Starts at the root with no parent ids and nothing answered above; a null environment is
        // replaced by DEV_NULL.
        collect(request.getRootVertexRequest(), dataTree.getRootVertex(), null, false, responses, env == null ? DFEnvironmentRO.DEV_NULL : env);
        return new RelationalDataResponse() {
            @Override
            public Iterator<EntityDataResponse> getResponses() {
                return responses.iterator();
            }

            // cancel does nothing, because all reading finished before the response was returned.
            @Override
            public void cancel() {
            }
        };
    }

    /**
     * parentIds stays null until some vertex above has been answered, and answeredAbove tells
     * whether one has.
     */
    private static void collect(VertexRequest vr, DFDataTree.Vertex vertex, List<? extends Comparable<?>> parentIds,
            boolean answeredAbove, List<EntityDataResponse> responses, DFEnvironmentRO env) {
        // A vertex is answered when it has field requests, or when it lies between an answered
        // vertex and a deeper one with fields. In a tree A to B to C with fields only on A and C,
        // A is answered for its own fields. B has none but is answered because A is above it and C
        // below, so C's rows can be chained through B.
        boolean answer = !vr.getFields().isEmpty() || (answeredAbove && hasFieldsBelow(vr));
        List<? extends Comparable<?>> ids = null;
        if (answer) {
            ListMultimap<Comparable<?>, Comparable<?>> mapping = ArrayListMultimap.create();
            if (parentIds == null) {
                // The first answered vertex is the master: its ids are the request's own id list,
                // not derived through any relationship.
                ids = vr.getAllIDs();
            } else {
                DFRelationDataProvider rdp = vertex.getEntity().getSchema().getDataProvider()
                        .getRelationshipDataProvider(vertex.getIncomingEdge().getRelationshipDir());
                Set<Comparable<?>> childIds = new LinkedHashSet<Comparable<?>>();
                for (Comparable<?> parentId : parentIds) {
                    List<? extends Comparable<?>> related = rdp.getRelatedIds(parentId, DFTermExpression.ALL_DATA, SortDirective.EMPTY);
                    mapping.putAll(parentId, related);
                    // The mapping keeps each parent's full list, while the set drops repeats in
                    // first-seen order. Parents 1 to [10, 11] and 2 to [11, 12] give ids [10, 11,
                    // 12].
                    childIds.addAll(related);
                }
                ids = new ArrayList<Comparable<?>>(childIds);
            }
            // A vertex answered only to link others still gets a response, with its ids and
            // mapping but no fields.
            responses.add(new Response(vertex.getEntity(), vr, ids, mapping, env));
        }
        // Children are visited even when this vertex is not answered; they then get null ids, and
        // an answered child takes its own id list as master.
        for (QEdge qedge : vr.getEdges()) {
            VertexRequest child = qedge.getDestination();
            for (DFDataTree.Edge edge : vertex.getEdges()) {
                // Request edges are matched to tree edges by destination entity id, and every
                // matching tree edge is followed.
                if (edge.getDestination().getEntity().getId().equals(child.getEntity().getId())) {
                    collect(child, edge.getDestination(), ids, answeredAbove || answer, responses, env);
                }
            }
        }
    }

    /**
     * True when any vertex below, at any depth, asks for fields.
     */
    private static boolean hasFieldsBelow(VertexRequest vr) {
        for (QEdge qedge : vr.getEdges()) {
            if (!qedge.getDestination().getFields().isEmpty() || hasFieldsBelow(qedge.getDestination())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one vertex's values and its parent-to-child id mapping, both built in the constructor;
     * no statistics are kept.
     */
    private static final class Response implements EntityDataResponse {

        private final Entity entity;
        private final RelationalData data;
        private final Multimap<Comparable<?>, Comparable<?>> mapping;

        Response(DFEntity dfEntity, VertexRequest vr, List<? extends Comparable<?>> ids,
                Multimap<Comparable<?>, Comparable<?>> mapping, DFEnvironmentRO env) {
            this.entity = vr.getEntity();
            // An immutable copy, so the mapping can't be changed through
            // getParentIDToChildIDsMapping.
            this.mapping = ImmutableListMultimap.copyOf(mapping);
            Map<String, DFField> fields = new LinkedHashMap<String, DFField>();
            for (FieldRequest fr : vr.getFields()) {
                // Field requests are resolved by id among the entity's fields, keeping request
                // order; a repeated id keeps a single entry.
                fields.put(fr.getFieldId(), dfEntity.getFields().findItemById(fr.getFieldId()));
            }
            ImmutableRelationalData.Builder builder = ImmutableRelationalData.builder(ids, fields.keySet());
            // With no ids or no fields, the provider is never called and the builder gets no
            // values.
            if (!ids.isEmpty() && !fields.isEmpty()) {
                DFEntityDataProvider edp = DFEntityDataProviders.find(dfEntity);
                // One batched read covers all the ids and all the requested fields.
                Map<Comparable<?>, Map<String, Object>> rows = edp.getData(ids, new LinkedHashSet<DFField>(fields.values()), env);
                for (Comparable<?> id : ids) {
                    Map<String, Object> row = rows.get(id);
                    for (String fieldId : fields.keySet()) {
                        // An id the provider returned nothing for gets null for every field, so
                        // each id has an entry for every requested field.
                        builder.putValue(id, fieldId, row == null ? null : row.get(fieldId));
                    }
                }
            }
            this.data = builder.build();
        }

        @Override
        public Entity getEntity() {
            return entity;
        }

        @Override
        public RelationalData getData() {
            return data;
        }

        @Override
        public Multimap<Comparable<?>, Comparable<?>> getParentIDToChildIDsMapping() {
            return mapping;
        }

        @Override
        public Optional<Statistic> getVertexStatistic() {
            return Optional.absent();
        }

        @Override
        public Optional<Statistic> getEntityResponseStatistic() {
            return Optional.absent();
        }
    }
}
