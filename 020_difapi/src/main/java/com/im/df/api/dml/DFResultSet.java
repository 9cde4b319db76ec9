/*
 * Holds the live outcome of querying a data tree: a working query, the last executed query, the
 * search domain, and per-vertex state with ids, sort and selection. Queries run through
 * applyWorkingQuery, applyQuery or applyList, and requestStopQuery asks a running one to stop.
 * Property change listeners are told about changes; ViewDataProvider relies on them to drop its
 * cached data.
 */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of a query over a data tree: for each vertex, its ids, sort and selection.
 */
public interface DFResultSet {

    DFDataTree getDataTree();

    DFLockable getLockable();

    void setWorkingQuery(DFTermExpression workingQuery, DFEnvironmentRW env);

    DFTermExpression getWorkingQuery();

    void applyWorkingQuery(DFEnvironmentRW env);

    void applyQuery(DFTermExpression term, DFEnvironmentRW env);

    DFTermExpression getLastExecutedQuery();

    /**
     * Shows the given root ids as the result.
     */
    void applyList(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

    void reload(DFEnvironmentRW env);

    void setSearchDomain(DFSearchDomain searchDomain, DFEnvironmentRW env);

    DFSearchDomain getSearchDomain();

    VertexState getVertexState(DFDataTree.Vertex vertex);

    /**
     * ViewDataProvider reads the root ids from here to fetch a view's data.
     */
    VertexState getRootVertexState();

    void requestStopQuery();

    boolean isQueryRunning();

    boolean isQueryCancelRequested();

    DFResultSet createCopy();

    void ensureLoaded(DFEnvironmentRO env);

    @Deprecated
    void enableFilterSearchResults(boolean b, DFEnvironmentRW env);

    @Deprecated
    boolean isFilterSearchResults();

    @Deprecated
    boolean isLoadAllChildRows();

    @Deprecated
    void setLoadAllChildRows(boolean b, DFEnvironmentRW env);

    /**
     * setLoadIds and isLoadIds take a vertex state, so this flag is kept per vertex.
     */
    void setLoadIds(VertexState vertexState);

    boolean isLoadIds(VertexState vertexState);

    /**
     * ViewDataProvider registers here and clears its cache on any event.
     */
    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    /**
     * The rows of one vertex in the result.
     */
    interface VertexState {

        DFResultSet getResultSet();

        DFDataTree.Vertex getVertex();

        int getSize();

        /**
         * Ids of this vertex's rows; for the root vertex, these are what ViewDataProvider passes
         * to queryForData.
         */
        List<? extends Comparable<?>> getIds();

        List<? extends Comparable<?>> getSelectedRowsIds();

        Comparable<?> getIdAt(int index);

        int indexOfId(Comparable<?> id);

        void insertId(Comparable<?> id, boolean selectIt, DFEnvironmentRW env);

        void removeIds(List<? extends Comparable<?>> idsToRemove, DFEnvironmentRW env);

        void setSort(SortDirective sort, DFEnvironmentRW env);

        SortDirective getSort();

        void setSelection(SelectionDescription selection, DFEnvironmentRO env);

        SelectionDescription getSelection();

        @Deprecated
        Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        /**
         * Returns rows keyed by id, with values by field id, as DFEntityDataProvider.getData does.
         */
        Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env);

        Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        void reload(DFEnvironmentRO env);

        /**
         * Maps each parent row id to its child row ids; RelationalDataRequests builds the same
         * shape for each response.
         */
        void setParentDataMapping(Map<Comparable<?>, List<Comparable<?>>> parentIdMapping);

        /**
         * The ids of this vertex's rows related to one row of the parent vertex.
         */
        List<? extends Comparable<?>> getIdsForParentId(Comparable<?> parentRowId, DFEnvironmentRO env);

        void addPropertyChangeListener(PropertyChangeListener l);

        void removePropertyChangeListener(PropertyChangeListener l);
    }
}
