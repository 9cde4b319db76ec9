/*
 * Gives access to one schema's data. It provides the providers for the schema's entities, data
 * trees and relationship directions, a default result set per data tree, inserts, and queries
 * spanning a data tree. DFEntityDataProviders and ViewDataProvider reach everything through here.
 */
package com.im.df.api.dml;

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

/**
 * Entry point to the data of a schema.
 */
public interface DFSchemaDataProvider {

    DFSchema getSchema();

    DFEntityDataProvider getEntityDataProvider(DFEntity entity);

    DFDataTreeDataProvider getDataTreeDataProvider(DFDataTree dataTree);

    DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction relationshipDir);

    DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean showAll, DFEnvironmentRO env);

    boolean hasDefaultResultSet(DFDataTree dataTree);

    /**
     * Takes a description that names both the entity and the row values, so one call serves any
     * entity of the schema.
     */
    DFUpdateInfo insert(DFInsertDescription data, DFEnvironmentRO env);

    /**
     * The second overload also names the entity whose ids are wanted within the given data tree.
     */
    List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env);

    List<? extends Comparable<?>> queryForIds(DFEntity entity, DFDataTree dataTree, DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env);

    /**
     * Values of the given fields for the master rows and their related rows down the tree.
     */
    RelationalData queryForData(DFDataTree.Vertex masterVertex, List<? extends Comparable<?>> masterRowIds, List<? extends DFField> fields, DFEnvironmentRO env);

    /**
     * Older form that returns a table of values by row id and field id.
     */
    @Deprecated
    Table<Comparable<?>, String, Object> queryForData(DFDataTree.Vertex masterVertex, List<? extends DFField> fields, List<? extends Comparable<?>> masterRowIds);
}
