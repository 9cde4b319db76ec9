/*
 * Keeps one context per thread in a ThreadLocal, so a thread sees another thread's context only
 * when it is passed along with set.
 */
package com.im.commons.base;

/**
 * Context bound to the current thread. Each thread starts with its own context; a context can be
 * carried to another thread with {@link #set}.
 */
public final class ThreadContext {

    /**
     * withInitial gives each thread a new context on its first get; after set(null), get returns
     * null.
     */
    private static final ThreadLocal<ThreadContext> CURRENT = ThreadLocal.withInitial(ThreadContext::new);

    /** The current thread's context, or null when null was set. */
    public static ThreadContext getCurrent() {
        return CURRENT.get();
    }

    /** Binds the context to the current thread; null unbinds it. */
    public static void set(ThreadContext context) {
        CURRENT.set(context);
    }
}
