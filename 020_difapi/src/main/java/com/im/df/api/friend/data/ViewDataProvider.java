/*
 * Caches the relational data for a view's result set, keyed by the requested field list. start
 * adds a property change listener and stop removes it; the listener drops the cache whenever the
 * result set reports a change, so the next getData call reads again.
 */
package com.im.df.api.friend.data;

import com.beldetia.ijc.commons.datarequest.api.RelationalData;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Serves a view the data of the rows its result set currently holds. Once started it follows
 * the result set: each new query result is read afresh.
 */
public class ViewDataProvider {

    private final DFResultSet resultSet;
    private final String viewName;
    /**
     * A single listener instance is kept, so stop removes exactly the listener that start added.
     */
    private final PropertyChangeListener listener = evt -> clear();
    /**
     * Volatile, so isStarted sees the latest value from any thread.
     */
    private volatile boolean started;
    private RelationalData data;
    private List<? extends DFField> dataFields;

    public ViewDataProvider(DFResultSet resultSet, String viewName) {
        this.resultSet = resultSet;
        this.viewName = viewName;
    }

    public DFResultSet getResultSet() {
        return resultSet;
    }

    public String getViewName() {
        return viewName;
    }

    public void start() {
        if (!started) {
            started = true;
            resultSet.addPropertyChangeListener(listener);
            clear();
        }
    }

    public void stop() {
        if (started) {
            started = false;
            resultSet.removePropertyChangeListener(listener);
            clear();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * The values of the fields for the rows of the root vertex in the result set, with the
     * related rows of the vertices below.
     */
    public synchronized RelationalData getData(List<? extends DFField> fields) {
        // Reads again when nothing is cached or when the field list differs by equals; asking for
        // [a, b] after [b, a] counts as different.
        if (data == null || !fields.equals(dataFields)) {
            DFDataTree.Vertex root = resultSet.getDataTree().getRootVertex();
            List<? extends Comparable<?>> ids = resultSet.getRootVertexState().getIds();
            data = resultSet.getDataTree().getSchema().getDataProvider().queryForData(root, ids, fields, DFEnvironmentRO.DEV_NULL);
            dataFields = fields;
        }
        return data;
    }

    private synchronized void clear() {
        // Clearing both fields makes the next getData call fetch afresh.
        data = null;
        dataFields = null;
    }
}
