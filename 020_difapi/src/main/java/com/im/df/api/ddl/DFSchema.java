/*
 * Root of the item model for one data source. It holds containers of entities, relationships, data
 * trees, scripts and visibility restrictions, offers a lookup by id filtered by kind, and exposes
 * data and schema providers plus separate locks for structure and per-user changes.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.dml.DFSchemaDataProvider;

/**
 * The root item: entities, relationships, data trees and scripts of one data source.
 */
public interface DFSchema extends DFItem {

    /**
     * The schema itself.
     */
    DFSchema getSchema();

    DFContainer<DFEntity> getEntities();

    DFContainer<DFRelationship> getRelationships();

    DFContainer<DFDataTree> getDataTrees();

    DFContainer<DFScript> getScripts();

    DFContainer<DFVisibilityRestriction> getVisibilityRestrictions();

    /**
     * Finds an item of the given kind anywhere in the schema, or null.
     */
    <E extends DFItem> E findItemById(String id, Class<E> filter);

    DFSchemaDataProvider getDataProvider();

    DFSchemaProvider getSchemaProvider();

    /**
     * The lock guarding changes of the schema's structure.
     */
    DFLockable getLockable();

    /**
     * The lock guarding changes of the per-user items (lists, queries, views...).
     */
    DFLockable getUserLockable();

    /**
     * The lock guarding changes to one given user item.
     */
    DFLockable getUserLockable(DFUserItem item);
}
