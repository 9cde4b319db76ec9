/*
 * Keeps query results for one data tree in memory: each vertex gets a lazily created MVertexState
 * holding its ID list, selection, sort and parent-to-child ID mapping. Applying a query walks the
 * tree from the root vertex, asks each vertex entity's data provider for the matching IDs under
 * that vertex's sort, and stores them in the vertex state, all on the calling thread. Changes
 * reach listeners through two separate PropertyChangeSupport levels: the result set fires
 * "workingQuery", "lastExecutedQuery" and "queryIsRunning", and each vertex state fires "ids" and
 * "selection". Vertex states live in a map for the life of the result set, so sort and selection
 * survive across queries.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple result set: queries are run synchronously, no background work and no locking is done.
 */
public class MDFResultSet implements DFResultSet {

    /**
     * Shared by all vertex states for out-of-range index messages and selection tracing.
     */
    private static final Logger LOG = Logger.getLogger(MDFResultSet.class.getName());

    private final DFDataTree dataTree;

    /**
     * Query being edited but not yet run; starts as ALL_DATA and only takes effect through
     * applyWorkingQuery.
     */
    private DFTermExpression workingQuery;

    /**
     * Query most recently applied; null until the first applyQuery or applyList call.
     */
    private volatile DFTermExpression lastQuery;

    /**
     * Cache of per-vertex state, filled on demand by getVertexState; entries are never removed.
     */
    private final Map<DFDataTree.Vertex, VertexState> vertices;

    private final DFLockable lockable;

    /**
     * The event support and the search domain fields are declared further down, but both are
     * assigned here, before any method can fire an event.
     */
    public MDFResultSet(DFDataTree dataTree) {
        lockable = new MLockable("lockable for default result set of dataTree " + dataTree.getId());
        this.dataTree = dataTree;
        this.vertices = Maps.newHashMap();
        this.pcs = new PropertyChangeSupport(this);
        workingQuery = DFTermExpression.ALL_DATA;
        lastQuery = null;
        searchDomain = DFSearchDomain.DEFAULT;
    }

    /**
     * The old value is passed as null, so PropertyChangeSupport fires "workingQuery" even when the
     * same query is set again.
     */
    @Override
    public void setWorkingQuery(DFTermExpression workingQuery, DFEnvironmentRW env) {
        this.workingQuery = workingQuery;
        pcs.firePropertyChange("workingQuery", null, workingQuery);
    }

    @Override
    public DFTermExpression getWorkingQuery() {
        return workingQuery;
    }

    @Override
    public void applyWorkingQuery(DFEnvironmentRW env) {
        applyQuery(workingQuery, env);
    }

    /**
     * lastQuery is set before the tree is filled, so getLastExecutedQuery already returns the new
     * term while IDs load; the event fires only after every vertex has its IDs, and
     * PropertyChangeSupport drops it when the old and new terms are equal and non-null.
     */
    @Override
    public void applyQuery(DFTermExpression term, DFEnvironmentRW env) {
        final DFTermExpression oldQuery = lastQuery;
        this.lastQuery = term;
        {
            applyQueryRecursively(term, getRootVertexState().getVertex());
        }
        pcs.firePropertyChange("lastExecutedQuery", oldQuery, term);
    }

    /**
     * Changed only through setQueryIsRunning; applyQuery itself never sets it.
     */
    private volatile boolean queryIsRunning;

    /**
     * Listeners hear "queryIsRunning" only when the value actually flips, because equal boxed
     * Booleans suppress the event.
     */
    public void setQueryIsRunning(boolean queryIsRunning) {
        boolean old = this.queryIsRunning;
        this.queryIsRunning = queryIsRunning;
        pcs.firePropertyChange("queryIsRunning", old, queryIsRunning);
    }

    @Override
    public DFTermExpression getLastExecutedQuery() {
        return lastQuery;
    }

    /**
     * Replaces the root vertex IDs with the given list without touching child vertices, then
     * records ALL_DATA as the last query; if ALL_DATA was already the last query no
     * "lastExecutedQuery" event fires, only the vertex's "ids" event.
     */
    @Override
    public void applyList(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        final MVertexState vs = (MVertexState) getVertexState(dataTree.getRootVertex());
        vs.setIds(ids);
        final DFTermExpression old = lastQuery;
        lastQuery = DFTermExpression.ALL_DATA;
        pcs.firePropertyChange("lastExecutedQuery", old, lastQuery);
    }

    /**
     * Loads nothing itself; it only re-announces lastQuery as both the old and the new value of
     * "lastExecutedQuery".
     */
    @Override
    public void reload(DFEnvironmentRW env) {
        pcs.firePropertyChange("lastExecutedQuery", lastQuery, lastQuery);
    }

    //=========================================================================
    // Search domain
    //=========================================================================

    private DFSearchDomain searchDomain;

    /**
     * Only stored; nothing in this class reads it apart from getSearchDomain.
     */
    @Override
    public void setSearchDomain(DFSearchDomain searchDomain, DFEnvironmentRW env) {
        this.searchDomain = searchDomain;
    }

    @Override
    public DFSearchDomain getSearchDomain() {
        return searchDomain;
    }

    //=========================================================================
    // lockable capability
    //=========================================================================

    @Override
    public DFLockable getLockable() {
        // Created in the constructor; this class never acquires it itself.
        return lockable;
    }

    //=========================================================================
    // VertexState
    //=========================================================================

    @Override
    public VertexState getVertexState(DFDataTree.Vertex vertex) {
        // Any vertex passed in gets a new MVertexState on first request, so later calls for the
        // same vertex see the same state object.
        VertexState vs = vertices.get(vertex);
        if (vs == null) {
            vs = new MVertexState(vertex);
            vertices.put(vertex, vs);
        }
        return vs;
    }

    @Override
    public VertexState getRootVertexState() {
        return getVertexState(getDataTree().getRootVertex());
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    //=========================================================================
    // Property change listener capability
    //=========================================================================

    private final PropertyChangeSupport pcs;

    /**
     * Receives only result-set-level events; "ids" and "selection" go to listeners registered on
     * each vertex state.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    //=========================================================================
    // Misc funcs
    //=========================================================================

    @Override
    public void requestStopQuery() {
        // Queries run to completion inside applyQuery on the caller's thread, so there is nothing
        // here to interrupt.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isQueryRunning() {
        // Reflects only the last value passed to setQueryIsRunning.
        return queryIsRunning;
    }

    @Override
    public boolean isQueryCancelRequested() {
        return false;
    }

    @Override
    public DFResultSet createCopy() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Nothing to do, since applyQuery and applyList store IDs immediately.
     */
    @Override
    public void ensureLoaded(DFEnvironmentRO env) {
        //just ignore
    }

    //=========================================================================
    // Util
    //=========================================================================

    private void applyQueryRecursively(DFTermExpression term, DFDataTree.Vertex vertex) {
        // Pre-order walk: a vertex gets its IDs before its children, each vertex runs the same
        // term under its own sort, and progress goes to DEV_NULL. A root with two edges costs
        // three queryForIds calls, root first; the cast below holds because getVertexState only
        // ever creates MVertexState.
        final VertexState vs = getVertexState(vertex);
        final DFEntity entity = vertex.getEntity();
        final DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
        final List<? extends Comparable<?>> ids = edp.queryForIds(term, vs.getSort(), DFEnvironmentRO.DEV_NULL);
        ((MVertexState) vs).setIds(ids);
        // Each edge's destination is queried with the full term, not narrowed by the parent's IDs.
        for (DFDataTree.Edge e : vertex.getEdges()) {
            applyQueryRecursively(term, e.getDestination());
        }
    }

    //=========================================================================
    // Inner types
    //=========================================================================

    public class MVertexState implements VertexState {

        /**
         * Once stored, the ids list is never edited in place: setIds, insertId and removeIds each
         * build a new list and swap it in.
         */
        private final DFDataTree.Vertex vertex;
        private List<Comparable<?>> ids;
        private List<Comparable<?>> selectedIds;
        private SortDirective sort;
        private volatile SelectionDescription selection;
        private Map<Comparable<?>, List<Comparable<?>>> parentIdMapping;
        /**
         * Separate from the result set's support, so vertex listeners see only this vertex's
         * events.
         */
        private final PropertyChangeSupport pcs;

        //Set once the IDs of this vertex were requested to be loaded
        private volatile boolean loaded = false;

        /**
         * Starts with empty IDs and selection, EMPTY sort and an empty parent mapping; a null
         * vertex throws NullPointerException.
         */
        MVertexState(DFDataTree.Vertex vertex) {
            this.pcs = new PropertyChangeSupport(this);
            this.sort = SortDirective.EMPTY;
            this.selection = SelectionDescription.EMPTY;
            this.vertex = Preconditions.checkNotNull(vertex, "vertex");
            this.ids = new ArrayList<Comparable<?>>();
            this.selectedIds = new ArrayList<Comparable<?>>();
            this.parentIdMapping = Collections.emptyMap();
        }

        //=========================================================================
        // VertexState
        //=========================================================================

        @Override
        public DFResultSet getResultSet() {
            // Returns the enclosing result set that created this state.
            return MDFResultSet.this;
        }

        @Override
        public DFDataTree.Vertex getVertex() {
            return vertex;
        }

        @Override
        public int getSize() {
            return getIds().size();
        }

        @Override
        public List<? extends Comparable<?>> getIds() {
            return ids;
        }

        /**
         * Copies the input so later changes to the caller's list don't leak in; the event carries
         * the caller's list as its new value. The selection is left as it was.
         */
        public void setIds(List<? extends Comparable<?>> ids) {
            final List<? extends Comparable<?>> oldIds = this.ids;
            this.ids = new ArrayList<Comparable<?>>(ids);
            pcs.firePropertyChange("ids", oldIds, ids);
        }

        @Override
        public List<? extends Comparable<?>> getSelectedRowsIds() {
            return selectedIds;
        }

        /**
         * Out-of-range indexes return null and log: with 3 IDs, index 3 logs "no ID at position 3,
         * only 3 IDs".
         */
        @Override
        public Comparable<?> getIdAt(int index) {
            if (index >= 0 && index < ids.size()) {
                return ids.get(index);
            }
            if (index >= 0 && index < ids.size()) {
                return ids.get(index);
            }
            LOG.log(Level.INFO, "no ID at position {0}, only {1} IDs", new Object[] {index, ids.size()});
            return null;
        }

        @Override
        public int indexOfId(Comparable<?> id) {
            // Matches with equals and returns -1 when the ID is absent.
            return ids.indexOf(id);
        }

        /**
         * Appends at the end whatever the current sort; selectIt true throws
         * IllegalArgumentException before anything changes.
         */
        @Override
        public void insertId(Comparable<?> id, boolean selectIt, DFEnvironmentRW env) {
            Preconditions.checkArgument(!selectIt, "Selection not supported yet.");
            final ArrayList<Comparable<?>> newIds = new ArrayList<Comparable<?>>(ids);
            newIds.add(id);
            final List<Comparable<?>> oldIds = this.ids;
            this.ids = newIds;
            pcs.firePropertyChange("ids", oldIds, newIds);
        }

        /**
         * ids must already hold newIds when setSelection runs, because setSelection resolves
         * selected indexes through the current list; the selection event therefore fires before
         * the "ids" event. removeAll drops every occurrence of each listed ID.
         */
        @Override
        public void removeIds(List<? extends Comparable<?>> idsToRemove, DFEnvironmentRW env) {
            final List<Comparable<?>> oldIds = ids;
            final List<Comparable<?>> newIds = new ArrayList<Comparable<?>>(ids);
            newIds.removeAll(idsToRemove);
            this.ids = newIds;
            setSelection(SelectionDescription.create(selection, oldIds, newIds), env);
            pcs.firePropertyChange("ids", oldIds, newIds);
        }

        /**
         * Only stored; it takes effect on the next applyQuery, which reads it through getSort.
         */
        @Override
        public void setSort(SortDirective sort, DFEnvironmentRW env) {
            this.sort = sort;
        }

        @Override
        public SortDirective getSort() {
            return sort;
        }

        /**
         * selectedIds is rebuilt by mapping each selected index through ids: with ids [a, b, c]
         * and indexes {0, 2} it becomes [a, c]; an index at or past the list size throws
         * IndexOutOfBoundsException. The event fires only when the description differs by
         * Objects.equal.
         */
        @Override
        public void setSelection(SelectionDescription selection, DFEnvironmentRO env) {
            LOG.log(Level.FINEST, "vs.setSelection to: {0}", selection);
            final SelectionDescription old = this.selection;
            this.selection = selection;
            selectedIds = new ArrayList<Comparable<?>>();
            for (Integer i : selection) {
                selectedIds.add(ids.get(i));
            }
            if (!Objects.equal(old, selection)) {
                pcs.firePropertyChange("selection", old, selection);
            }
        }

        @Override
        public SelectionDescription getSelection() {
            return selection;
        }

        /**
         * The entity must be an MEntity, otherwise the cast throws ClassCastException.
         */
        @Deprecated
        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
            return ((MEntity) vertex.getEntity()).getDataProvider().getData(ids, env);
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
            return ((MEntity) vertex.getEntity()).getDataProvider().getData(ids, fields, env);
        }

        /**
         * Returns the same unwrapped data as the deprecated two-argument getData.
         */
        @Override
        public Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
            return getData(ids, env);
        }

        @Override
        public void reload(DFEnvironmentRO env) {
        }

        //=========================================================================
        // Property change listener capability
        //=========================================================================

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }

        //=========================================================================
        // Misc
        //=========================================================================

        @Override
        public void setParentDataMapping(Map<Comparable<?>, List<Comparable<?>>> parentIdMapping) {
            // Kept by reference; getIdsForParentId reads from it directly.
            this.parentIdMapping = parentIdMapping;
        }

        /**
         * Unknown parent IDs yield an empty list instead of null.
         */
        @Override
        public List<? extends Comparable<?>> getIdsForParentId(Comparable<?> parentRowId, DFEnvironmentRO env) {
            final List<Comparable<?>> detailIds = parentIdMapping.get(parentRowId);
            return detailIds != null ? detailIds : Collections.<Comparable<?>>emptyList();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("vertex", vertex).toString();
        }

    }

    /**
     * These four deprecated switches always throw.
     */
    @Deprecated
    @Override
    public void enableFilterSearchResults(boolean b, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Do not use me!");
    }

    @Deprecated
    @Override
    public boolean isFilterSearchResults() {
        throw new UnsupportedOperationException("Do not use me!");
    }

    @Deprecated
    @Override
    public boolean isLoadAllChildRows() {
        throw new UnsupportedOperationException("Do not use me!");
    }

    @Deprecated
    @Override
    public void setLoadAllChildRows(boolean b, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Do not use me!");
    }

    /**
     * Only MVertexState is accepted; the flag is never cleared again.
     */
    @Override
    public void setLoadIds(VertexState vertexState) {
        MVertexState vs = (MVertexState) vertexState;
        vs.loaded = true;
    }

    /**
     * The root vertex counts as loaded at all times, other vertices only after setLoadIds; the
     * comparison is by identity.
     */
    @Override
    public boolean isLoadIds(VertexState vertexState) {
        MVertexState vs = (MVertexState) vertexState;
        return vs == getRootVertexState() || vs.loaded;
    }

}
