/*
 * Fetches rows for a list of ids in parallel on the fork/join framework. The half-open index range
 * [start, end) is split into sub-ranges until each is small enough, and then the subclass's
 * fetchResults loads one range. Results map each id to a map of values keyed by string, and they
 * are merged level by level as sub-tasks join. The split size depends on the CPU count and on how
 * many pooled database connections are free when computeTask runs. Subclasses supply forkWorker
 * and fetchResults, and contextAware wraps a worker so it runs under the caller's ThreadContext.
 */
package com.im.df.impl.db.dao;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.dml.SQLSelectElement;
import com.im.df.api.ddl.DFField;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker task that manages threading and provides serial time-consuming result
 * retrieval.
 */
public abstract class AbstractRetrievingWorker extends AbstractForkJoinWorker<Map<Comparable<?>, Map<String, Object>>> {

    private static final Logger LOG = Logger.getLogger(AbstractRetrievingWorker.class.getName());
    private static final int CPU_CORE_COUNT = Runtime.getRuntime().availableProcessors();
    protected final List<? extends Comparable<?>> ids;
    protected final int idFieldJdbcType;
    protected final DatabasePlatform platform;
    protected final List<? extends DFField> fields;
    protected final Map<DFField, SQLSelectElement[]> selectElements;
    protected final boolean dontGetId;
    protected final DFField idField;
    protected final int start;
    protected final int end;
    private final BaseDataSource bds;
    private final int poolSize;

    AbstractRetrievingWorker( final List<? extends Comparable<?>> ids,
                              final int idFieldJdbcType,
                              final List<? extends DFField> fields,
                              final DFField idField,
                              final Map<DFField, SQLSelectElement[]> selectElements,
                              final DatabasePlatform platform,
                              final boolean dontGetId,
                              final int lo,
                              final int hi) {
        this.ids = ids;
        this.idFieldJdbcType = idFieldJdbcType;
        this.platform = platform;
        this.fields = fields;
        this.selectElements = selectElements;
        this.dontGetId = dontGetId;
        this.idField = idField;
        // The platform's DataSource must be a BaseDataSource, or this cast throws
        // ClassCastException. The pool size is read once here, but active connections are read
        // again on each getDivisor call.
        this.bds = (BaseDataSource) platform.getDataSource();
        this.poolSize = bds.getPoolSize();
        this.start = lo;
        this.end = hi;
    }

    AbstractRetrievingWorker( final AbstractRetrievingWorker task ) {
        this(task.ids, task.idFieldJdbcType, task.fields, task.idField, task.selectElements, task.platform, task.dontGetId, task.start, task.end);
    }

    /**
     * Captures the calling thread's ThreadContext, which must not be null, and returns a copy of
     * the worker. The copy's computeTask installs that context when it runs on a different thread
     * and restores the previous one afterwards. Forking and fetching go straight to the wrapped
     * worker.
     */
    protected static AbstractRetrievingWorker contextAware( final AbstractRetrievingWorker worker ) {
        Preconditions.checkNotNull(worker, "worker");
        final ThreadContext callerContext = Preconditions.checkNotNull(ThreadContext.getCurrent());
        final Thread callerThread = Thread.currentThread();
        return new AbstractRetrievingWorker(worker) {

            @Override
            protected Map<Comparable<?>, Map<String, Object>> computeTask() {
                ThreadContext originalContext = null;
                // On the caller's own thread the context is already in place, so nothing is
                // swapped.
                if (callerThread != Thread.currentThread()) {
                    originalContext = ThreadContext.getCurrent();
                    ThreadContext.set(callerContext);
                }
                try {
                    return worker.computeTask();
                } finally {
                    if (callerThread != Thread.currentThread()) {
                        ThreadContext.set(originalContext);
                    }
                }
            }

            @Override
            protected AbstractRetrievingWorker forkWorker( int fromIDIndex, int toIDIndex ) {
                return worker.forkWorker(fromIDIndex, toIDIndex);
            }

            @Override
            protected Map<Comparable<?>, Map<String, Object>> fetchResults() {
                return worker.fetchResults();
            }
        };
    }

    /**
     * The main computation performed by this task.
     */
    @Override
    protected Map<Comparable<?>, Map<String, Object>> computeTask() {
        final int totalRecords = ids.size();
        final Map<Comparable<?>, Map<String, Object>> results = Maps.newHashMap();
        //fork and join if there is too much records for taks to solve and every computer has enough CPU time to try it
        //otherwise process the entire request with this task on its own
        final int maxSize = totalRecords / getDivisor();
        // Example: 1000 ids and a divisor of 7 give maxSize 142. The range [0,1000) splits into
        // [0,142) and [142,1000), and the right part is split again in its own call with a divisor
        // read afresh. A range of 100 or fewer is never split.
        if (end - start > maxSize && end - start > 100) {
            int leftEnd = Math.min(end, start + maxSize);
            AbstractRetrievingWorker workerForStartOfIDs = forkWorker(start, leftEnd);
            AbstractRetrievingWorker workerForRestOfIDs = forkWorker(leftEnd, end);

            // The left half is forked to run asynchronously while this thread computes the right
            // half, then the left half is joined. If an id appears in both halves, the joined
            // half's entry overwrites the other.
            workerForStartOfIDs.fork();
            results.putAll(workerForRestOfIDs.compute());
            results.putAll(workerForStartOfIDs.join());
        } else {
            results.putAll(fetchResults());
        }
        return results;
    }

    protected abstract AbstractRetrievingWorker forkWorker( int fromIDIndex, int toIDIndex );

    protected abstract Map<Comparable<?>, Map<String, Object>> fetchResults();

    /**
     * @return Maximum FORK/JOIN parallelism level.
     */
    @VisibleForTesting
    int getDivisor() {
        int numActive = bds.getNumActive();
        int available = poolSize - numActive;
        // Example: with 8 CPUs and a pool of 10 with 2 active, available is 8 and the divisor is 8
        // - 1 = 7. With few free connections the result is clamped to 1, and maxSize then equals
        // the whole id count.
        int divisor = Math.max(1, Math.min(CPU_CORE_COUNT, available) - 1); // always uses 1 connection
        LOG.log(Level.FINE, "CPUs: {0}, DB Conn. Pool size: {1}, Active: {2}, MaxFork: {3}", new Object[]{CPU_CORE_COUNT, poolSize, numActive, divisor});
        return divisor;
    }
}
