package com.beldetia.ijc.schema.validator.api;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract implementation of {@link Element}
 * that runs {@link #execute() executing of the concrete elements}
 * asynchronously in {@link #EXECUTORS thread pool}.
 *
 * @param <I> {@link #setInput(java.lang.Object) Input} type of this element.
 * @param <O> {@link #getResult() Output}  type of this element.
 */
public abstract class AbstractElement<I,O> implements Element<I,O>
{

    private static final Logger LOG = Logger.getLogger(AbstractElement.class.getName());

    /**
     * A cached pool starts a thread for each element running at the same time and reuses idle
     * ones. The threads are named Element-worker-0, Element-worker-1, and so on.
     */
    private static final ExecutorService EXECUTORS = Executors.newCachedThreadPool(
        new ThreadFactoryBuilder().setNameFormat("Element-worker-%d").build());

    /** Underlying future of this element. */
    private volatile Future<O> future = null;

    private final String name;

    private I input;

    /** Duration in millisecond of executing. */
    private long duration = 0L;

    /**
     * Creates a new instance of abstract {@link Element element} with name.
     * 
     * @param name Name of element
     */
    public AbstractElement(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public I getInput()
    {
        return input;
    }

    @Override
    public void setInput(I input)
    {
        this.input = input;
    }

    @Override
    public long getDuration()
    {
        return duration;
    }

    /**
     * Executes the logic of the concrete element
     * when {@link #getResult()} is called the first time. 
     * 
     * @return Output of this concrete element.
     */
    public abstract O execute();

    /**
     * When {@link #execute()} throws an exception ({@link ExecutionException}),
     * that handled by creating a new instance of element result type
     * that represents the exceptional result. 
     * 
     * @param exc Which happened during execution.
     * 
     * @return New instance of result of this type, that represents the exceptional result.
     */
    protected abstract O createExceptionResult(Exception exc);

    @Override
    public O getResult()
    {
        // Once the future is set, later calls wait on that same future. So execute is not run
        // again, and input set afterwards does not change the result.
        if (future == null) {
            future = EXECUTORS.submit(new Callable<O>() {
                @Override
                public O call() throws Exception 
                {
                    // Only execute() is timed. The duration is written before the return, so
                    // future.get() makes it visible to the caller. It stays 0 before that and when
                    // execute throws.
                    long start = System.currentTimeMillis();
                    O ret = execute();
                    duration = System.currentTimeMillis() - start;
                    return ret;
                }
            });
        }
        try {
            // Blocks the calling thread until execute finishes.
            return future.get();
        }
        catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Running '" + name + "' failed: ", ex);
            throw new RuntimeException(ex);
        }
        catch (ExecutionException ex) {
            LOG.log(Level.SEVERE, "Running '" + name + "' failed: ", ex);
            // An Exception thrown by execute becomes a result from createExceptionResult, and a
            // new one is built on each call. Errors and other Throwables are rethrown wrapped.
            Throwable cause = ex.getCause();
            if (cause instanceof Exception exc) 
            {
                return createExceptionResult(exc);
            } 
            else {
                throw new RuntimeException(cause);
            }
        }
    }

}
