/*
 * Hands out one entity data provider per entity id of a database schema. Each provider is created
 * on first request and the same instance is returned afterwards. Every other data operation of the
 * schema-level interface throws UnsupportedOperationException. The schema is fixed at construction
 * and getSchema returns it as is.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import java.util.List;
import com.im.df.api.dml.*;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data of a database schema: one entity data provider per entity.
 */
final class DBSchemaDataProvider implements DFSchemaDataProvider {

    private final DBSchemaImpl schema;
    /**
     * Keyed by entity id rather than by the entity object, so two DFEntity instances with the same
     * id share one provider. The concurrent map lets several threads look up providers without any
     * lock of the schema.
     */
    private final Map<String, DBEntityDataProvider> providers = new ConcurrentHashMap<>();

    /**
     * DBSchemaImpl builds this in a field initializer while its own constructor is still running,
     * so only the reference is stored here and nothing of the schema is read.
     */
    DBSchemaDataProvider(DBSchemaImpl schema) {
        this.schema = schema;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per id, so
        // concurrent callers for one entity get the same provider. That provider is built around
        // the entity passed on the first call, and later calls with another instance of the same
        // id reuse it.
        return providers.computeIfAbsent(entity.getId(), id -> new DBEntityDataProvider(this, entity));
    }

    @Override
    public DFDataTreeDataProvider getDataTreeDataProvider(DFDataTree dataTree) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction relationshipDir) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean showAll, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFUpdateInfo insert(DFInsertDescription data, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFEntity entity, DFDataTree dataTree, DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public RelationalData queryForData(DFDataTree.Vertex masterVertex, List<? extends Comparable<?>> masterRowIds, List<? extends DFField> fields, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Table<Comparable<?>, String, Object> queryForData(DFDataTree.Vertex masterVertex, List<? extends DFField> fields, List<? extends Comparable<?>> masterRowIds) {
        throw new UnsupportedOperationException("Not supported");
    }
    @Override
    public boolean hasDefaultResultSet(DFDataTree dataTree) {
        throw new UnsupportedOperationException("Not supported");
    }
}
