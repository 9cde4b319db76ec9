/*
 * Routes RecursiveTask's compute, which the fork/join pool calls on fork or invoke, straight to
 * the abstract computeTask and returns its result unchanged.
 */
package com.im.df.impl.db.dao;

import java.util.concurrent.RecursiveTask;

/**
 * Fork/join task whose work is done by {@link #computeTask()}, so subclasses can also run it
 * directly on the calling thread.
 */
public abstract class AbstractForkJoinWorker<T> extends RecursiveTask<T> {

    protected abstract T computeTask();

    @Override
    protected T compute() {
        return computeTask();
    }
}
