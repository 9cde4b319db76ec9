/*
 * Keeps an entity's rows in memory as a map from integer row id to a map of field id to value, and
 * serves reads, single-field equality queries, inserts, updates and deletes against it. Many other
 * interface methods throw UnsupportedOperationException. Insert, update and delete notify the
 * registered listeners after the map has changed. A cached highest id, computed lazily, gives each
 * insert its key. Calls to getIds and getData are counted so callers can see how often rows were
 * fetched.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFRowData;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermVisitor;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoConfig;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.mockito.Mockito;

public class MEntityDataProvider implements DFEntityDataProvider {

    /**
     * Copy-on-write iteration runs over a snapshot, so a listener may add or remove listeners
     * while an event is being delivered without a ConcurrentModificationException.
     */
    private final List<DFEntityDataListener> listeners = new CopyOnWriteArrayList<DFEntityDataListener>();
    private final DFEntity entity;
    /**
     * Keys are Integer row ids. The linked map keeps insertion order, so getIds lists rows in the
     * order they were added. getData hands out these same row maps, so changes made by a caller
     * write through to the store.
     */
    private final Map<Integer, Map<String, Object>> data = Maps.newLinkedHashMap();
    private DFLockable lockable;
    /**
     * A value of -1 means the highest id has not been computed yet; getMaxId fills it from the
     * keys on demand.
     */
    private int maxId = -1;
    /**
     * Incremented by getIds and by getData, including the getIds call made by the fallback branch
     * of queryForIds.
     */
    private final AtomicInteger nOfTouches;

    public MEntityDataProvider(DFEntity entity) {
        this.entity = entity;
        // The default lockable is named after the entity id; setLockable can replace it.
        this.lockable = new MLockable("lockable for entity " + entity.getId());
        this.nOfTouches = new AtomicInteger();
    }

    public int getNumberOfTouches() {
        return nOfTouches.get();
    }

    public DFLockable getLockable() {
        return lockable;
    }

    public void setLockable(DFLockable lockable) {
        this.lockable = lockable;
    }

    public DFSchemaDataProvider getSchemaDataProvider() {
        return entity.getSchema().getDataProvider();
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    /**
     * The environment is not consulted; the count is the size of the in-memory map.
     */
    public int getRowCount(DFEnvironmentRO env) {
        return data.size();
    }

    /**
     * The query is walked once to pick out an operator, a field and a value, and only the equality
     * case filters rows.
     */
    @Override
    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, final SortDirective sort, DFEnvironmentRO env) {
        final AtomicReference<DFOperator> operator = new AtomicReference<DFOperator>();
        final AtomicReference<DFField> field = new AtomicReference<DFField>();
        final AtomicReference<Object> value = new AtomicReference<Object>();

        // Each visit overwrites the matching reference, so in nested terms only the last operator,
        // field and value seen survive.
        DFTermVisitor visitor = new DFTermVisitor() {

            public void visitField(DFTermField fieldTerm) {
                field.set(fieldTerm.getField());
            }

            public void visitExpression(DFTermExpression expr) {
                operator.set(expr.getOperator());
                for (DFTerm term : expr.getOperands()) {
                    term.accept(this);
                }
            }

            // Only an AND that wraps exactly one expression is unwrapped. Any other logical
            // expression is skipped, leaving the references empty, so the query falls back to
            // every id.
            public void visitLogicalExpression(DFTermExpression expr) {
                if (expr.getOperator() == Operators.AND && expr.getOperands().size() == 1) {
                    ((DFTermExpression) expr.getOperands().get(0)).accept(this);
                }
            }

            public void visitValue(DFTermValue dfTermValue) {
                value.set(dfTermValue.getValue());
            }

            public void visitCount(DFTermCount dfTermCount) {
            }
        };

        query.accept(visitor);

        List<Comparable<?>> ids = Lists.newArrayList();

        // For example, field "name" EQUALS "x" keeps only rows whose stored value equals "x" by
        // equals(), so an Integer 5 does not match a Long 5, and rows with no value never match.
        if (operator.get() == Operators.EQUALS && field.get() != null && value.get() != null) {
            for (Map.Entry<Integer, Map<String, Object>> row : data.entrySet()) {
                Object fieldValue = row.getValue().get(field.get().getId());
                if (fieldValue != null && fieldValue.equals(value.get())) {
                    ids.add(row.getKey());
                }
            }
        } else {
            ids = Lists.newArrayList(getIds());
        }

        // Ids from either branch are reordered in place by the directive's sort items.
        sortIds(ids, sort);

        return ids;
    }

    /**
     * A fresh list is returned, so callers may change it without touching the stored keys.
     */
    public List<? extends Comparable<?>> getIds() {
        nOfTouches.incrementAndGet();
        return new ArrayList<Comparable<?>>(data.keySet());
    }

    public List<? extends Object> queryForValues(DFTermExpression query, DFField selectField, SortDirective sort, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<? extends Comparable<?>> sortIds(List<? extends Comparable<?>> ids, SortDirective sort, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The requested field set is ignored; whole rows are returned.
     */
    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
        return getData(ids, env);
    }

    /**
     * Ids with no stored row are skipped silently. The result is a HashMap, so the order of the
     * requested ids is not kept.
     */
    public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        nOfTouches.incrementAndGet();
        Map<Comparable<?>, Map<String, Object>> retData = new HashMap<Comparable<?>, Map<String, Object>>();
        for (Comparable<?> id : ids) {
            Map<String, Object> row = data.get(id);
            if (row != null) {
                retData.put(id, row);
            }

        }

        return retData;
    }

    /**
     * The data tree is ignored; the lookup goes to the entity's own rows.
     */
    public Map<Comparable<?>, Map<String, Object>> getData(DFDataTree dataTree, List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
        return getData(ids, fields, env);
    }

    public Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        return getData(ids, env);
    }

    @Override
    public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        // If the rows have keys 1, 2 and 5, getMaxId returns 5 and the new row gets 6. If the
        // store is empty, it returns 0 and the new row gets 1, even if earlier rows were deleted.
        int id = getMaxId();
        maxId = id + 1;

        // The caller's map is copied rather than stored. The id field is filled with the new key
        // only when it is absent, and the row is keyed by the new key in either case.
        HashMap<String, Object> newValues = new HashMap<String, Object>(values);
        String idFieldId = getEntity().getIdField().getId();
        if (newValues.get(idFieldId) == null) {
            newValues.put(idFieldId, maxId);
        }

        data.put(maxId, newValues);
        for (DFEntityDataListener l : listeners) {
            // Each listener gets its own event carrying just the new id.
            l.rowsAdded(new DFEntityDataEvent(this, ImmutableList.of(maxId), null, null));
        }

        return DFUpdateInfo.create(entity.getSchema().getHandle(), maxId, false);
    }

    /**
     * Rows are inserted one by one, so their keys are consecutive.
     */
    public List<DFUpdateInfo> insert(List<Map<String, Object>> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        List<DFUpdateInfo> info = Lists.newArrayList();
        for (Map<String, Object> value : values) {
            info.add(insert(value, insertOptions, env));
        }
        
        return info;
    }

    private int getMaxId() {
        if (data.isEmpty()) {
            return 0;
        }

        if (maxId == -1) {
            // This runs only while the cache is -1. Deletes do not reset it, so after adding 1, 2
            // and 3 and deleting 3, the next insert still gets 4.
            maxId = Ordering.natural().<Integer>max(data.keySet());
        }

        return maxId;
    }

    /**
     * The count covers only ids that were actually removed. Listeners receive the full requested
     * list, including ids that were absent, and are notified even when nothing was removed.
     */
    @Override
    public int deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        int count = 0;
        for (Comparable<?> id : ids) {
            if (data.remove(id) != null) {
                ++count;
            }
        }

        for (DFEntityDataListener l : listeners) {
            l.rowsDeleted(new DFEntityDataEvent(this, ids, null, null));
        }

        return count;
    }

    @Deprecated
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescs, DFUndoConfig undoConfig, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Deprecated
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors, DFUndoConfig undoConfig, DFEnvironmentRW env, boolean fireEvents) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Each description's values are merged into every listed row with putAll, so fields it does
     * not name keep their values. Row ids are cast to Integer. A missing row throws
     * IllegalStateException, leaving earlier rows changed and firing no event.
     */
    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFEnvironmentRW env) {
        List<Comparable<?>> changedIDs = Lists.newArrayList();

        Map<DFUpdateDescription, DFUpdateResult> result = Maps.newHashMap();

        for (DFUpdateDescription updateDesc : updateDescriptions) {
            Map<String, Object> newData = updateDesc.getValuesToUpdate();

            for (Object id : updateDesc.getRowIds()) {
                Map<String, Object> row = data.get((Integer) id);

                if (row == null) {
                    throw new IllegalStateException(MessageFormat.format(
                            "The row {0} in  entity {1} cannot be updated as it is not present.",
                            id, getEntity().getName()));
                }

                row.putAll(newData);
            }

            // Ids from all descriptions are gathered, duplicates included, for a single event at
            // the end.
            changedIDs.addAll(updateDesc.getRowIds());

            //put a successful result
            DFUpdateResult updateResult = Mockito.mock(DFUpdateResult.class);
            Mockito.when(updateResult.getException()).thenReturn(null);
            Mockito.when(updateResult.isSuccessful()).thenReturn(true);
            result.put(updateDesc, updateResult);
        }


        for (DFEntityDataListener l : listeners) {
            l.rowsUpdated(new DFEntityDataEvent(this, changedIDs, null, null));
        }
        return result;
    }

    /**
     * The fireEvents flag is ignored; listeners are always notified.
     */
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions,
            DFEnvironmentRW env, boolean fireEvents) {
        return update(updateDescriptions, env);
    }

    /**
     * The undo manager and message are ignored.
     */
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoManager undoManager, String undoMsg, DFEnvironmentRW env) {
        return update(updateDescriptions, env);
    }

    /**
     * No data changes here; listeners get a rowsUpdated event built from the source alone.
     */
    public void reloadData() {
        for (DFEntityDataListener l : listeners) {
            l.rowsUpdated(new DFEntityDataEvent(this));
        }
    }

    public void addDFEntityDataListener(DFEntityDataListener listener) {
        listeners.add(listener);
    }

    public void removeDFEntityDataListener(DFEntityDataListener listener) {
        listeners.remove(listener);

    }

    /**
     * An unknown field id raises AssertionError; otherwise the call is delegated with the DEV_NULL
     * environment.
     */
    @Deprecated
    public List<?> retrieveDistinctValuesForField(String fieldId) {
        DFField field = entity.getFields().findItemById(fieldId);
        if (field == null) {
            throw new AssertionError("Field does not exist: " + fieldId);
        }
        return retrieveDistinctValuesForField(field, DFEnvironmentRO.DEV_NULL);
    }

    /**
     * A field that does not belong to the entity makes checkArgument throw
     * IllegalArgumentException. Otherwise the result is always an empty list.
     */
    public List<?> retrieveDistinctValuesForField(DFField field, DFEnvironmentRO env) {
        Preconditions.checkArgument(entity.getFields().getItems().contains(field), "%s is not part of %s", field, entity);
        return Collections.emptyList();
    }

    public String generateStatistics() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The map is cleared first, so updateData inserts every entry as a new row instead of merging
     * it.
     */
    public void setData(Map<Comparable<?>, Map<String, Object>> newData) {
        data.clear();
        updateData(newData);
    }

    /**
     * Keys must be Integers. A new row stores the caller's map itself and writes the id field into
     * it, while an existing row is merged with putAll. For example, with row 1 stored, the input
     * {1:{a}, 4:{b}} merges a into row 1, adds row 4 with id 4, and sets maxId to 4. An empty
     * result leaves maxId unchanged.
     */
    public void updateData(Map<Comparable<?>, Map<String, Object>> newData) {
        for (Map.Entry<Comparable<?>, Map<String, Object>> newDataEntry : newData.entrySet()) {
            int rowId = (Integer) newDataEntry.getKey();
            Map<String, Object> newDataRow = newDataEntry.getValue();

            Map<String, Object> oldDataRow = data.get(rowId);
            if (oldDataRow == null) {
                oldDataRow = newDataRow;
                oldDataRow.put(entity.getIdField().getId(), rowId);
                data.put(rowId, oldDataRow);

            } else {
                oldDataRow.putAll(newDataRow);
            }
        }
        
        if (!data.isEmpty()) {
            maxId = Ordering.natural().<Integer>max(data.keySet());
        }
    }

    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, boolean filterOutNulls, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sort items are tried in order; equal values, including two nulls, pass to the next item.
     * Ascending puts nulls first and descending puts them last: values 3, null, 1 sort to null, 1,
     * 3 or to 3, 1, null. Collections.sort is stable, so ties keep their earlier order.
     */
    private void sortIds(List<Comparable<?>> ids, final SortDirective sort) {
        Collections.sort(ids, new Comparator<Comparable<?>>() {

            @Override
            public int compare(Comparable<?> id1, Comparable<?> id2) {

                Map<String, Object> row1 = data.get((Integer) id1);
                Map<String, Object> row2 = data.get((Integer) id2);

                for (SortDirective.Item item : sort.getSorts()) {
                    String fldId = item.getField().getId();

                    Comparable val1 = (Comparable) row1.get(fldId);
                    Object val2 = row2.get(fldId);
                    if (Objects.equal(val1, val2)) {
                        continue;
                    }

                    // null values sort first
                    int val = val1 == null ? -1 : val2 == null ? 1 : val1.compareTo(val2);

                    return item.isAscending() ? val : -1 * val;

                }

                return 0;
            }
        });

    }

    /**
     * Lets other classes in the package announce row changes that carry an ids-field id without
     * changing the stored data. All listeners share one event object.
     */
    void fireRowsAddedEntityDataEvent(List<? extends Comparable<?>> ids, String idOfIdsField) {
        DFEntityDataEvent event = new DFEntityDataEvent(this, ids, idOfIdsField, null);
        for (DFEntityDataListener l : listeners) {
            l.rowsAdded(event);
        }
    }
    
    void fireRowsDeletedEntityDataEvent(List<? extends Comparable<?>> ids, String idOfIdsField) {
        DFEntityDataEvent event = new DFEntityDataEvent(this, ids, idOfIdsField, null);
        for (DFEntityDataListener l : listeners) {
            l.rowsDeleted(event);
        }
    }

    void fireRowsUpdatedEntityDataEvent(List<? extends Comparable<?>> ids, String idOfIdsField) {
        DFEntityDataEvent event = new DFEntityDataEvent(this, ids, idOfIdsField, null);
        for (DFEntityDataListener l : listeners) {
            l.rowsUpdated(event);
        }
    }
}
