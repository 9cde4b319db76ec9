/*
 * Holds one accessor per thread, so code reached during a table-set scan can get the database
 * platform without having it passed down; get fails at once outside a scan.
 */
package com.im.ijcs.api.ddl;

import com.im.commons.db.DatabasePlatform;

/**
 * The table manager at work in the current thread: the schema whose database tables are being
 * sorted into table sets hands itself in with {@link #set} for the time of the scan.
 */
public abstract class TableManagerAccessor {

    private static final ThreadLocal<TableManagerAccessor> CURRENT = new ThreadLocal<>();

    /**
     * The accessor of the current thread's scan.
     *
     * @throws IllegalStateException when no scan runs in this thread
     */
    public static TableManagerAccessor get() {
        TableManagerAccessor tma = CURRENT.get();
        if (tma == null) {
            throw new IllegalStateException("No table manager in this thread");
        }
        return tma;
    }

    /**
     * Makes the accessor current in this thread; null ends it.
     */
    public static void set(TableManagerAccessor accessor) {
        if (accessor == null) {
            // Removing the entry, rather than storing null, drops it, so a pooled thread doesn't
            // keep the accessor alive.
            CURRENT.remove();
        } else {
            CURRENT.set(accessor);
        }
    }

    public abstract DatabasePlatform getDatabasePlatform();
}
