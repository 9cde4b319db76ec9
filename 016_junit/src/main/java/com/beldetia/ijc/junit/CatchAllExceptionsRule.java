/*
 * Collects exceptions that escape threads other than the JUnit thread while a test runs, and fails
 * the test with the first of them once the test body has finished. The rule wraps each test in an
 * ExceptionControllingStatement, which installs itself as the JVM-wide default uncaught exception
 * handler, runs the test, drains the event dispatch thread, prints every collected exception to
 * standard error and puts the previous handler back. The public setUp and tearDown run the same
 * sequence without the rule and must be called in that order, sharing one statement through the
 * stmt field.
 */
package com.beldetia.ijc.junit;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * If this rule is used then it will catch every exception thrown in every
 * thread (test thread, event dispatcher thread, other threads).
 *
 */
public class CatchAllExceptionsRule implements TestRule {
    /**
     * Set only by the public setUp; the rule path through apply builds its own statement and never
     * stores it here.
     */
    private ExceptionControllingStatement stmt;
    /**
     * Read inside handler calls on whichever thread failed, hence volatile; every statement this
     * rule creates shares it.
     */
    private volatile boolean ignoreThreadDeath;

    @Override
    public Statement apply(Statement stmnt, Description d) {
        return new ExceptionControllingStatement(stmnt);
    }

    private class ExceptionControllingStatement extends Statement implements Thread.UncaughtExceptionHandler {
        
        private final Statement delegate;
        private volatile Thread.UncaughtExceptionHandler originalHandler;
        /**
         * Synchronized because handler calls arrive from many threads while the JUnit thread
         * iterates later; insertion order keeps the earliest failure at index zero.
         */
        private final List<Entry<Thread, Throwable>> uncaughtExceptions = Collections.synchronizedList(new ArrayList<Entry<Thread, Throwable>>());
        private volatile Thread junitThread;
        public ExceptionControllingStatement(Statement original) {
            delegate = original;
        }

        @Override
        public void evaluate() throws Throwable {
            setUp();
            try {
                delegate.evaluate();
                // Reached only when the test body passed, so a failing test reports its own
                // exception rather than one from another thread.
                tearDown();
            } catch (Throwable t) {
                // Without this restore the statement would stay installed as the default handler
                // for every later test.
                Thread.setDefaultUncaughtExceptionHandler(originalHandler);
                throw t;
            }
        }

        private void setUp() {
            originalHandler = Thread.getDefaultUncaughtExceptionHandler();
            junitThread = Thread.currentThread();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        private void reportExceptionsFromOtherThreads() throws Throwable {
            // Restoring first means the handler is back even when the throw below ends the test.
            Thread.setDefaultUncaughtExceptionHandler(originalHandler);
            for (Entry<Thread, Throwable> pair : uncaughtExceptions) {
                System.err.println("Exception from " + pair.getKey().toString());
                pair.getValue().printStackTrace(System.err);
            }

            if (!uncaughtExceptions.isEmpty()) {
                // Only the first is thrown; the others appear only in the printout above.
                throw uncaughtExceptions.get(0).getValue(); // the first one
            }
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Exceptions on the test thread go to the handler that was installed before setUp
            // rather than being collected.
            if (t == junitThread) {
                originalHandler.uncaughtException(t, e);
            } else {
                if (e instanceof ThreadDeath && ignoreThreadDeath) {
                    return;
                }
                Entry<Thread, Throwable> pair = new Entry<Thread, Throwable>() {
                    @Override
                    public Thread getKey() {
                        return t;
                    }
                    @Override
                    public Throwable getValue() {
                        return e;
                    }
                    @Override
                    public Throwable setValue(Throwable value) {
                        throw new UnsupportedOperationException("not implemented yet");
                    }
                };
                uncaughtExceptions.add(pair);
            }
        }

        private void tearDown() throws Throwable {
            // invokeAndWait returns only after earlier queued EDT tasks have run, so exceptions
            // they raise are already in the list before reporting.
            runEmptyRunnableInEDT(); // make sure all stuff submitted to the EDT finished
            reportExceptionsFromOtherThreads();
        }
        
    }
    
    public void setUp() {
        stmt = new ExceptionControllingStatement(null);
        stmt.setUp();
    }
    
    public void tearDown() throws Exception {
        try {
            stmt.tearDown();
        } catch (Throwable ex) {
            throw new Exception(ex);
        }
    }
    
    public void setIgnoreThreadDeath(boolean ignore) {
        ignoreThreadDeath = ignore;
    }
    
    /**
     * Runs an empty runnable in the EDT and waits until it has run.
     */
    public static void runEmptyRunnableInEDT() {
        try {
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // empty
                }
            });
        } catch (InvocationTargetException | InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
}
