/*
 * Row access keyed by row id. getData returns row id to field id to value, optionally for only the
 * listed fields. Writes run in a read-write environment and report their outcomes as DFUpdateInfo
 * or DFUpdateResult.
 */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the rows of one entity in its database tables.
 */
public interface DFDao {

    int getRowCount(DFEnvironmentRO env);

    List retrieveDistinctValues(String fieldId);

    Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids);

    Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids, List<DFField> fields);

    DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env);

    /**
     * The result is keyed by the same description objects passed in. readOriginalData pairs with
     * DFUpdateResult.getOriginalData, which is null when the rows were not read.
     */
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors, boolean readOriginalData, DFEnvironmentRW env);

    DFUpdateResult update(DFUpdateDescription updateDescriptor, boolean readOriginalData, DFEnvironmentRW env);

    /**
     * The ids of the rows deleted.
     */
    List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);
}
