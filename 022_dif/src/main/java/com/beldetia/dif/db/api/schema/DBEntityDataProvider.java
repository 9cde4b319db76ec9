/*
 * Reads and writes the rows of one database entity through a DAO built lazily for the schema's
 * database platform. Row count, data for given fields, insert, update and delete go to the DAO.
 * Each write then calls reloadData, which sends a rowsUpdated event to every listener. Id queries
 * are answered by a StructureQuery on the entity, and every other overload throws
 * UnsupportedOperationException.
 */
package com.beldetia.dif.db.api.schema;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRowData;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoConfig;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.dao.DFDaoFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rows of a database entity, read and written by the DAO that {@link DFDaoFactory} gives for
 * the entity's database; structure queries go through {@link StructureQuery}.
 */
final class DBEntityDataProvider implements DFEntityDataProvider {

    /**
     * The schema-level provider this entity provider belongs to, returned as is by
     * getSchemaDataProvider.
     */
    private final DBSchemaDataProvider schemaDataProvider;
    private final DFEntity entity;
    /**
     * Copy-on-write, so reloadData loops over a fixed snapshot while listeners add or remove
     * themselves.
     */
    private final List<DFEntityDataListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first dao() call.
     */
    private DFDao dao;

    DBEntityDataProvider(DBSchemaDataProvider schemaDataProvider, DFEntity entity) {
        this.schemaDataProvider = schemaDataProvider;
        this.entity = entity;
    }

    /**
     * Synchronized so threads racing on the first call share one DAO. The entity's schema must be
     * a DBSchemaImpl, otherwise the cast throws ClassCastException.
     */
    private synchronized DFDao dao() {
        if (dao == null) {
            dao = DFDaoFactory.createDao(((DBSchemaImpl) entity.getSchema()).getDatabasePlatform(), entity);
        }
        return dao;
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFLockable getLockable() {
        // Returns the schema's lockable, not one of the entity's own, so locking goes through the
        // schema.
        return entity.getSchema().getLockable();
    }

    @Override
    public DFSchemaDataProvider getSchemaDataProvider() {
        return schemaDataProvider;
    }

    @Override
    public int getRowCount(DFEnvironmentRO env) {
        return dao().getRowCount(env);
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        // Only the entity and the query reach StructureQuery; sort and env are not passed on. The
        // entity must be a DBEntityAbstractImpl for the cast to succeed.
        return new StructureQuery((com.beldetia.dif.db.api.entity.DBEntityAbstractImpl) entity, query).queryForIds();
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<? extends Object> queryForValues(DFTermExpression query, DFField selectField, SortDirective sort, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, boolean filterOutNulls, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<? extends Comparable<?>> sortIds(List<? extends Comparable<?>> ids, SortDirective sort, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
        // The set is copied into a new list because the DAO takes a list; the fields keep the
        // set's iteration order.
        return dao().getData(ids, new ArrayList<DFField>(fields));
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(DFDataTree dataTree, List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        // The DAO write comes first; if it throws, reloadData is skipped and listeners hear
        // nothing.
        DFUpdateInfo info = dao().insert(values, insertOptions, env);
        // Listeners are told after every successful single-row insert.
        reloadData();
        return info;
    }

    @Override
    public List<DFUpdateInfo> insert(List<Map<String, Object>> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        // Only the single-row insert is supported; this list form always throws.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        List<? extends Comparable<?>> deleted = dao().deleteIds(ids, env);
        // Listeners are told before the count is worked out. When the DAO returns null, the count
        // is the number of ids asked for, so three ids give 3.
        reloadData();
        // the structure-table DAOs delete by a where clause and don't tell which ids went
        return deleted == null ? ids.size() : deleted.size();
    }

    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFEnvironmentRW env) {
        // The DAO receives false as its extra argument. Its result map is returned unchanged once
        // listeners have been told.
        Map<DFUpdateDescription, DFUpdateResult> r = dao().update(updateDescriptions, false, env);
        reloadData();
        return r;
    }

    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFEnvironmentRW env, boolean fireEvents) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoManager undoManager, String undoMsg, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoConfig undoConfig, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoConfig undoConfig, DFEnvironmentRW env, boolean fireEvents) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void reloadData() {
        for (DFEntityDataListener l : listeners) {
            // A new event per listener, each naming this provider as its source; it says nothing
            // about which rows changed.
            l.rowsUpdated(new DFEntityDataEvent(this));
        }
    }

    @Override
    public void addDFEntityDataListener(DFEntityDataListener listener) {
        // Duplicates are kept: a listener added twice is told twice per reload.
        listeners.add(listener);
    }

    @Override
    public void removeDFEntityDataListener(DFEntityDataListener listener) {
        // Removes one occurrence, so a listener added twice stays registered once.
        listeners.remove(listener);
    }

    @Override
    public List<?> retrieveDistinctValuesForField(String fieldId) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public List<?> retrieveDistinctValuesForField(DFField field, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String generateStatistics() {
        throw new UnsupportedOperationException("Not supported");
    }
}
