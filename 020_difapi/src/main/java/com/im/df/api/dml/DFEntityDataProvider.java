/*
 * Defines the data access contract for a single entity. It counts and queries rows, returning ids,
 * single-field values or row data, and reads field values for known ids. It also inserts, deletes
 * and updates rows, and registers listeners. Reading methods take a read-only environment, while
 * inserts, deletes and updates take a read-write one. Most operations come as overloads that add a
 * sort, a data tree, a field subset or an early-results consumer to a basic form.
 */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoConfig;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the rows of one entity. Rows are maps from field id to value.
 */
public interface DFEntityDataProvider {

    DFEntity getEntity();

    DFLockable getLockable();

    DFSchemaDataProvider getSchemaDataProvider();

    int getRowCount(DFEnvironmentRO env);

    /**
     * Returns the ids of the rows matching the query; DFTermExpression.ALL_DATA, an AND with no
     * operands, stands for every row.
     */
    List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env);

    /**
     * This overload also hands results to the consumer while the query is still running.
     */
    List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env);

    List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort, DFEnvironmentRO env);

    /**
     * Returns plain values rather than ids; selectField picks the one field to read.
     */
    List<? extends Object> queryForValues(DFTermExpression query, DFField selectField, SortDirective sort, DFEnvironmentRO env);

    List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env);

    List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, boolean filterOutNulls, DFEnvironmentRO env);

    List<? extends Comparable<?>> sortIds(List<? extends Comparable<?>> ids, SortDirective sort, DFEnvironmentRO env);

    /**
     * Keyed by row id, and each value is a row map from field id to value. RelationalDataRequests
     * treats an id that is missing from the returned map as a row with no values.
     */
    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env);

    Map<Comparable<?>, Map<String, Object>> getData(DFDataTree dataTree, List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env);

    Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

    /**
     * The insert options map can come from DFInsertOptions.toMap().
     */
    DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env);

    List<DFUpdateInfo> insert(List<Map<String, Object>> values, Map<String, Object> insertOptions, DFEnvironmentRW env);

    int deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

    /**
     * Returns a result for each update description, keyed by that description.
     */
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFEnvironmentRW env);

    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFEnvironmentRW env, boolean fireEvents);

    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoManager undoManager, String undoMsg, DFEnvironmentRW env);

    @Deprecated
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoConfig undoConfig, DFEnvironmentRW env);

    @Deprecated
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoConfig undoConfig, DFEnvironmentRW env, boolean fireEvents);

    /**
     * Drops cached rows and tells the listeners that all rows may have changed.
     */
    void reloadData();

    void addDFEntityDataListener(DFEntityDataListener listener);

    void removeDFEntityDataListener(DFEntityDataListener listener);

    @Deprecated
    List<?> retrieveDistinctValuesForField(String fieldId);

    /**
     * Takes a field object and an environment, whereas the deprecated overload above takes only a
     * field id.
     */
    List<?> retrieveDistinctValuesForField(DFField field, DFEnvironmentRO env);

    String generateStatistics();
}
