/*
 * Loads field values for a given collection of row IDs and returns a map from each ID to a map of
 * values keyed by string. The constructor checks that every requested field belongs to the id
 * field's entity, appends the id field to the field list if it is absent, and records the JDBC
 * type of the id field's first column for the workers. execute() cuts the IDs into lists with
 * ListSplitters, hands each list to a worker made by the replaceable factory and merges the
 * per-list results into one map. Lists above the threshold run in a fresh ForkJoinPool; smaller
 * ones run on the calling thread.
 */
package com.im.df.impl.db.dao;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.dml.SQLSelectElement;
import com.im.commons.util.ListSplitters;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builder for results when results should be returned for particular IDs.
 * This class takes the benefit of multithreading approach when computing
 * results with big amount of ids provided (that is more than
 * {@link #THREADING_THRESHOLD}). Otherwise normal computation is used.
 */
final class ResultsBuilderForIDs {

    /**
     * The threshold is checked against each list that execute() produces, not against the total ID
     * count, and the test is strictly greater than: a list of 100 IDs is computed inline, while a
     * list of 101 goes to a ForkJoinPool.
     */
    static final int THREADING_THRESHOLD = 100;

    private static final Logger LOG = Logger.getLogger(ResultsBuilderForIDs.class.getName());

    static ResultsBuilderForIDs create(Collection<? extends Comparable<?>> ids,
                                       DFEntity entity,
                                       DatabasePlatform platform) {
        return new ResultsBuilderForIDs(ids, entity, platform);
    }

    static ResultsBuilderForIDs create(Collection<? extends Comparable<?>> ids,
                                       DFField idField,
                                       List<DFField> fields,
                                       DatabasePlatform platform) {
        return new ResultsBuilderForIDs(ids, idField, fields, platform);
    }

    private final DatabasePlatform platform;

    private final ImmutableList<? extends Comparable<?>> ids;

    private final DFField idField;

    private final int idFieldJdbcType;

    private final ImmutableList<DFField> fields;

    private final SelectElementBuilder selectElementsBuilder;

    /**
     * A null idField or a null fields list fails through Preconditions with a
     * NullPointerException. Any field whose entity is not equal to the id field's entity gives an
     * IllegalArgumentException naming both entities. An empty field list passes.
     */
    private static void checkConsistency(DFField idField, Collection<? extends DFField> fields) {
        Preconditions.checkNotNull(idField, "idField");
        Preconditions.checkNotNull(fields, "fields");
        DFEntity entity = idField.getEntity();
        for (DFField f : fields) {
            if (!entity.equals(f.getEntity())) {
                throw new IllegalArgumentException("All fields must be from the same entity. "
                        + "idField = " + entity.getName() + "(" + entity.getId() + "), "
                        + "f = " + f.getEntity().getName() + "(" + f.getEntity().getId() + ")");
            }
        }
    }

    /**
     * Works on a copy, so the caller's list is left unchanged. The id field is appended at the end
     * only when equals() finds no match, so it never appears twice.
     */
    private static List<DFField> addIdFieldIfMissing(List<DFField> fields, DFField idField) {
        List<DFField> result = Lists.newArrayList(fields);
        if (!result.contains(idField)) {
            result.add(idField);
        }
        return result;
    }

    private ResultsBuilderForIDs(Collection<? extends Comparable<?>> ids, DFEntity entity, DatabasePlatform platform) {
        this(ids, entity.getIdField(), entity.getFields().getItems(), platform);
    }

    private ResultsBuilderForIDs(Collection<? extends Comparable<?>> ids,
                                 DFField idField,
                                 List<DFField> fields,
                                 DatabasePlatform platform) {
        checkConsistency(idField, fields);
        // This assignment must come before the select element builder is created, so that the
        // builder and every later worker also see the appended id field.
        this.fields = ImmutableList.copyOf(addIdFieldIfMissing(fields, idField));
        this.platform = platform;
        this.selectElementsBuilder = SelectElementBuilder.create(this.fields);
        this.idField = idField;
        // Only the first column's JDBC type is kept, even when the id field maps to several
        // columns.
        this.idFieldJdbcType = DifDaoUtils.columnsForField(idField).get(0).getJdbcType();
        // Guava's ImmutableList.copyOf rejects null elements with a NullPointerException, so a
        // null ID fails here. Duplicate IDs are kept.
        this.ids = ImmutableList.copyOf(ids);
    }

    private RetrievingWorkerFactory retrievingWorkerFactory = new DefaultRetrievingWorkerFactory();

    @VisibleForTesting
    void setRetrievingWorkerFactory(RetrievingWorkerFactory retrievingWorkerFactory) {
        this.retrievingWorkerFactory = retrievingWorkerFactory;
    }

    @VisibleForTesting
    RetrievingWorkerFactory getRetrievingWorkerFactory() {
        return retrievingWorkerFactory;
    }

    /**
     * Results are merged with putAll into one HashMap, so if the same ID comes back from two
     * lists, the value from the later list replaces the earlier one.
     */
    public Map<Comparable<?>, Map<String, Object>> execute() {
        Map<Comparable<?>, Map<String, Object>> result = Maps.newHashMap();
        for (List<Comparable<?>> idsList : ListSplitters.splitByLength(ids)) {
            result.putAll(executeBatch(idsList));
        }
        return result;
    }

    /**
     * Each call creates its own pool, and the finally block shuts that pool down on both success
     * and failure. Checked ExecutionException and InterruptedException from get() are rethrown
     * wrapped in a RuntimeException.
     */
    private Map<Comparable<?>, Map<String, Object>> executeBatch(List<Comparable<?>> idsList) throws RuntimeException {
        ForkJoinPool pool = null;
        AbstractRetrievingWorker sqlRetriever = retrievingWorkerFactory.create(idsList);
        Map<Comparable<?>, Map<String, Object>> subresult;
        try {
            if (idsList.size() > THREADING_THRESHOLD) {
                LOG.log(Level.FINER, MessageFormat.format("ForkJoinPool started for {0} ids.", idsList.size()));
                pool = new ForkJoinPool();
                ForkJoinTask<Map<Comparable<?>, Map<String, Object>>> forkJoinTask
                        = pool.submit(sqlRetriever);
                // Blocks the calling thread until the worker submitted to the pool has finished.
                subresult = forkJoinTask.get();
            } else {
                subresult = sqlRetriever.computeTask();
            }
        } catch (ExecutionException | InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (pool != null) {
                pool.shutdown();
            }
        }
        return subresult;
    }

    /**
     * Tests replace this factory through setRetrievingWorkerFactory to control which worker
     * handles each list of IDs.
     */
    abstract static class RetrievingWorkerFactory {

        abstract AbstractRetrievingWorker create(List<Comparable<?>> idsList);
    }

    @VisibleForTesting
    final class DefaultRetrievingWorkerFactory extends RetrievingWorkerFactory {

        @Override
        AbstractRetrievingWorker create(List<Comparable<?>> idsList) {
            return AbstractRetrievingWorker.contextAware(createRaw(idsList));
        }

        @VisibleForTesting
        AbstractRetrievingWorker createRaw(List<Comparable<?>> idsList) {
            // The select elements are read from the shared builder on each call, so every list of
            // IDs gets a worker built from the same field set.
            Map<DFField, SQLSelectElement[]> selectElements = selectElementsBuilder.getSelectElements();

            AbstractRetrievingWorker sqlRetriever = new SQLParallelRetrievingWorker(idsList,
                    idFieldJdbcType,
                    fields,
                    idField,
                    selectElements,
                    platform,
                    false,
                    0,
                    idsList.size());
            return sqlRetriever;
        }
    }
}
