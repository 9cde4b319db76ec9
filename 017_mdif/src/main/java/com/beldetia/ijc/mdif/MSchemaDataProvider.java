/*
 * Serves data for one schema by casting the generic DF items to this package's in-memory types and
 * delegating to the providers those objects hold. Id queries go to the entity's provider, found
 * through DFEntityDataProviders. Data queries build a relational request over a copy of the master
 * vertex's tree, run it once per entity, and merge the per-entity responses into one
 * RelationalData keyed by the master's row ids. Default result sets belong to the data tree and
 * are filled with all data only when asked and only if nothing has run on them yet.
 */
package com.beldetia.ijc.mdif;

import com.beldetia.ijc.commons.datarequest.api.DataTree;
import com.beldetia.ijc.commons.datarequest.api.EntityDataResponse;
import com.beldetia.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest;
import com.beldetia.ijc.commons.datarequest.api.Vertex;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.friend.data.request.DFItemToItem;
import com.im.df.api.friend.data.request.RelationalDataRequests;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MSchemaDataProvider implements DFSchemaDataProvider {

    /**
     * Only getSchema returns this; none of the lookups below read it.
     */
    private final DFSchema schema;

    public MSchemaDataProvider(DFSchema schema) {
        this.schema = schema;
    }


    //<editor-fold defaultstate="collapsed" desc="--- DFSchemaDataProvider ---">

    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        // Any entity that is not an MEntity fails this cast with ClassCastException, since the
        // provider lives on the entity object itself.
        return ((MEntity) entity).getDataProvider();
    }

    public DFDataTreeDataProvider getDataTreeDataProvider(DFDataTree dataTree) {
        return ((MDataTree) dataTree).getDataProvider();
    }

    @Override
    public DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction relationshipDir) {
        // A new provider is built on each call; nothing is cached per direction.
        return new MRelationDataProvider(relationshipDir);
    }

    @Override
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean showAll, DFEnvironmentRO env) {
        // The result set is kept on the MDataTree, so whatever query last ran on it is still in
        // place when it is returned.
        MDFResultSet resultSet =((MDataTree)dataTree).getResultSet();
        // With showAll set, ALL_DATA is applied only when no query has run yet, so an earlier
        // query the user ran is kept rather than replaced.
        if (showAll && resultSet.getLastExecutedQuery()==null) {
                resultSet.applyQuery(DFTermExpression.ALL_DATA, null);
        }
        return resultSet;
    }

    public boolean hasDefaultResultSet(DFDataTree dataTree) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DFUpdateInfo insert(DFInsertDescription data, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="--- DFDataTree-specific methods ---">

    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree,
                                                     DFTermExpression query,
                                                     SortDirective sort,
                                                     EarlyResultsConsumer consumer,
                                                     DFEnvironmentRO env) {
        // Delegates with the root vertex's entity, so ids are always those of the tree's top-level
        // entity.
        return queryForIds(dataTree.getRootVertex().getEntity(), dataTree, query, sort, consumer, env);
    }

    public List<? extends Comparable<?>> queryForIds(DFEntity entity,
                                                     DFDataTree dataTree,
                                                     DFTermExpression query,
                                                     SortDirective sort,
                                                     EarlyResultsConsumer consumer,
                                                     DFEnvironmentRO env) {
        // Only the query, sort and environment reach the entity provider; dataTree and consumer
        // are not passed on, and the cast needs the provider found for the entity to be an
        // MEntityDataProvider.
        MEntityDataProvider edp = (MEntityDataProvider) DFEntityDataProviders.find(entity);
        return edp.queryForIds(query, sort, env);
    }

    public RelationalData queryForData(DFDataTree.Vertex masterVertex,
                                       List<? extends Comparable<?>> masterRowIds,
                                       List<? extends DFField> fields,
                                       DFEnvironmentRO env) {

        // Throws IllegalStateException on an empty list; the schema lookup below also reads
        // fields.get(0), which needs at least one field.
        Preconditions.checkState(!fields.isEmpty(), "Cannot pass empty fields");

        // The request is built over a DataTree made from the master vertex's whole tree, so
        // vertices for other entities can be found in it by entity id.
        DataTree dataTree = DFItemToItem.createDataTree(masterVertex.getDataTree());
        RelationalDataRequest dataRequest = new RelationalDataRequest(dataTree);

        // Copying first keeps the caller's list unchanged when the master id field is appended.
        List<DFField> flds = Lists.newArrayList(fields);
        flds.add(masterVertex.getEntity().getIdField()); // add the id field of the master entity too

        // Fills the request for the given master rows and fields; the schema used to process it is
        // taken from the entity of the first requested field.
        DFViewDataRequests.prepareRequest(dataRequest, masterVertex, flds, masterRowIds);
        // Process responses Individually
        Iterator<EntityDataResponse> responses = RelationalDataRequests.process(DFSchemas.find(fields.get(0)), dataRequest, null).getResponses();

        // A hash set collapses duplicates: asking for three fields of the master entity still
        // yields one vertex, the master's own.
        Set<Vertex> vertices = Sets.newHashSet();
        // The master vertex is added even if no requested field belongs to its entity, so the
        // merge always has the rows to key on.
        vertices.add(dataTree.getRootVertex().findVertex(masterVertex.getEntity().getId()));
        for(DFField field : fields) {
            vertices.add(dataTree.getRootVertex().findVertex(field.getEntity().getId()));
        }

        // All responses are added before merge runs, because merge combines them across the chosen
        // vertices in one step.
        MultiEntityDataResponse meResponse = new MultiEntityDataResponse(dataTree, vertices);

        while(responses.hasNext()) {
            meResponse.add(responses.next());
        }

        // Merge data responses
        return meResponse.merge();
    }

    /**
     * Older entry point with fields before row ids; it runs the query with DEV_NULL as environment
     * and copies the result into a Guava table.
     */
    @Deprecated
    public Table<Comparable<?>, String, Object> queryForData(DFDataTree.Vertex masterVertex, List<? extends DFField> fields, List<? extends Comparable<?>> masterRowIds) {
        RelationalData data = queryForData(masterVertex, masterRowIds, fields, DFEnvironmentRO.DEV_NULL);

        // ArrayTable fixes its row and column keys at creation, so it is sized from the result's
        // own ids; two rows and three fields give six cells, each filled below.
        ArrayTable<Comparable<?>, String, Object> deprecatedData = ArrayTable.create(data.rowIds(), data.fieldIds());
        for (Comparable<?> rowId : data.rowIds()) {
            for (String fieldId : data.fieldIds()) {
                deprecatedData.put(rowId, fieldId, data.value(rowId, fieldId));
            }
        }

        return deprecatedData;
    }

    //</editor-fold>

}
