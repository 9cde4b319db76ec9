/*
 * Queues inserts, updates and deletes for one entity's rows and applies them in one locked pass.
 * The field selection (`fields`, `empty`, `allFields`) sets which fields positional values map to.
 * Each `insert` or `update` call converts its values into a map keyed by field id at once, through
 * `getValuesMap`, and appends a `Task`. `perform` runs the queued tasks in the order they were
 * added, under one lock on the entity's data provider. Because values are mapped when a call is
 * made, the selection must be set before the calls it should govern.
 */
package com.beldetia.ijc.mdif.builders;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EntityDataBuilder {

    /**
     * A one-element array holding null. Passed as the whole varargs array to `insert` or `update`,
     * it supplies a single null value rather than a null array.
     */
    public static final Object[] NULL = new Object[]{null};

    // Columns whose fields are never written by this builder
    private static final String[] IGNORED_COLS = new String[]{"CD_MOLWEIGHT", "CD_FORMULA"};

    public static EntityDataBuilder newEntityDataBuilder(DFEntity entity) {
        return new EntityDataBuilder(entity);
    }

    public static EntityDataBuilder newEntityDataBuilder(DFSchema schema, String entityName) {
        DFEntity entity = schema.getEntities().findItemByName(entityName);
        return new EntityDataBuilder(entity);
    }

    private final DFEntity entity;

    private final List<Task> tasks = Lists.newArrayList();

    /**
     * Null means every non-ignored field, filled lazily by `getFields`. An empty list, set by
     * `empty()`, means zero values are expected.
     */
    private List<DFField> entityFields = null;

    /**
     * Built once per builder and cached, because the entity's ignored fields are read on every
     * field lookup.
     */
    private Set<DFField> ignoredFields = null;

    private EntityDataBuilder(DFEntity entity) {
        this.entity = entity;
    }

    /**
     * Collects the id field, each field that has a calculation capability, and the fields behind
     * `IGNORED_COLS` if the entity has those columns. Callers get an unmodifiable view of the
     * cached set.
     */
    private Set<DFField> getIgnoredFields() {
        if (ignoredFields == null) {
            ignoredFields = Sets.newHashSet();
            ignoredFields.add(entity.getIdField());
            for (DFField field : entity.getFields().getItems()) {
                if (DIFUtilities.findCapability(field, DFFieldCalcCapability.class) != null) {
                    ignoredFields.add(field);
                }
            }
            for (String col : IGNORED_COLS) {
                DFField field = DIFUtilities.fieldForColumn(entity, col);
                if (field != null) {
                    ignoredFields.add(field);
                }
            }
        }
        return Collections.unmodifiableSet(ignoredFields);
    }

    /**
     * When no selection is set, takes the entity's fields in their own order minus the ignored
     * ones. That order is the position order expected for values.
     */
    private List<DFField> getFields() {
        if (entityFields == null) {
            entityFields = Lists.newArrayList();
            for (DFField field : entity.getFields().getItems()) {
                if (!getIgnoredFields().contains(field)) {
                    entityFields.add(field);
                }
            }
        }
        return Collections.unmodifiableList(entityFields);
    }

    /**
     * Replaces any earlier selection with the named fields, in the given order. An unknown name
     * throws `NullPointerException`. Any ignored field, the id field included, throws
     * `IllegalStateException`. A name given twice is listed twice, so it takes two values, and the
     * later value wins in the map.
     */
    public EntityDataBuilder fields(String first, String... rest) {
        entityFields = Lists.newArrayList();
        for (String f : Lists.asList(first, rest)) {
            DFField field = Preconditions.checkNotNull(entity.getFields().findItemByName(f),
                    "Field with name '%s' was not found.", f);
            Preconditions.checkState(!getIgnoredFields().contains(field),
                    "Field with name '%s' is calculated.", f);
            entityFields.add(field);
        }
        return this;
    }

    public EntityDataBuilder empty() {
        entityFields = Lists.newArrayList();
        return this;
    }

    public EntityDataBuilder allFields() {
        entityFields = null;
        return this;
    }

    /**
     * Pairs values with fields by position and converts each through the field's convertor. For
     * example, `fields("A","B")` followed by `insert(1,"x")` yields {idOfA: convert(1), idOfB:
     * convert("x")}. A count mismatch throws `IllegalArgumentException`.
     */
    private Map<String, Object> getValuesMap(Object... values) {
        Preconditions.checkArgument(values.length == getFields().size(),
                "Number of values differs from number of fields");
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(values.length);
        int i = 0;
        for (DFField field : getFields()) {
            Object d = field.getConvertor().convert(values[i++], null);
            result.put(field.getId(), d);
        }
        return result;
    }

    public EntityDataBuilder insert(Object... values) {
        tasks.add(new InserTask(getValuesMap(values)));
        return this;
    }

    public EntityDataBuilder update(Comparable<?> id, Object... values) {
        tasks.add(new UpdateTask(id, getValuesMap(values)));
        return this;
    }

    /**
     * Runs the query at call time, not in `perform`, with no sort and a discarding progress
     * environment. For each matching id it asks `update` for values in the current field order. No
     * matches add no tasks.
     */
    public EntityDataBuilder update(DFTermExpression query, Update update) {
        DFEntityDataProvider edp = entity.getSchema().getDataProvider().getEntityDataProvider(entity);
        List<? extends Comparable<?>> ids
                = edp.queryForIds(query, SortDirective.EMPTY, DFEnvironmentRO.DEV_NULL);
        for (Comparable<?> id : ids) {
            tasks.add(new UpdateTask(id, getValuesMap(update.getValues(id))));
        }
        return this;
    }

    public EntityDataBuilder delete(Comparable<?> id) {
        tasks.add(new DeleteTask(id));
        return this;
    }

    /**
     * A task that throws stops the remaining tasks. The `finally` block still finishes the
     * feedback and releases the lock. The task list is not cleared, so calling again re-runs every
     * task.
     */
    public void perform() {
        DFEntityDataProvider edp = entity.getSchema().getDataProvider().getEntityDataProvider(entity);
        DFLock lock = DIFUtilities.getLockable(edp)
                .obtainLock(MessageFormat.format("Insert row to entity ''{0}''.", entity.getName()));
        DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, lock.getReason(), true);
        try {
            for (Task t : tasks) {
                t.execute(edp, env);
            }
        } finally {
            env.getFeedback().finish();
            lock.release();
        }
    }

    /**
     * Callback giving, for one row id, its new values in the order of the current field selection.
     */
    public static interface Update {

        Object[] getValues(Comparable<?> id);

    }

    /**
     * One queued operation, run by `perform` against the shared provider and environment.
     */
    private static abstract class Task {

        abstract void execute(DFEntityDataProvider edp, DFEnvironmentRW env);

    }

    private static final class InserTask extends Task {

        private final Map<String, Object> values;

        public InserTask(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        void execute(DFEntityDataProvider edp, DFEnvironmentRW env) {
            edp.insert(values, null, env);
        }

    }

    private static final class UpdateTask extends Task {

        private final Comparable<?> id;

        private final Map<String, Object> values;

        UpdateTask(Comparable<?> id, Map<String, Object> values) {
            this.id = id;
            this.values = values;
        }

        /**
         * Sends a one-item update and reads its result back by the same description key. An
         * unsuccessful result is rethrown unchecked, which ends `perform`'s loop.
         */
        @Override
        void execute(DFEntityDataProvider edp, DFEnvironmentRW env) {
            DFUpdateDescription desc = DFUpdateDescription.create(edp.getEntity(), id, values);
            DFUpdateResult res = edp.update(Collections.singletonList(desc), env).get(desc);
            if (!res.isSuccessful()) {
                throw new RuntimeException(res.getException());
            }
        }

    }

    private static final class DeleteTask extends Task {

        private final Comparable<?> id;

        public DeleteTask(Comparable<?> id) {
            this.id = id;
        }

        @Override
        void execute(DFEntityDataProvider edp, DFEnvironmentRW env) {
            // Deletes a single row by id, wrapped as a one-element list.
            edp.deleteIds(Collections.singletonList(id), env);
        }

    }

}
