/*
 * Keeps a large string in a temporary UTF-8 file and hands it out through get(). Memory holds only
 * a soft reference, so the collector can drop the text, and the next call reads it back from disk.
 * Each instance registers a Cleaner, a weak reference on the active reference queue, which deletes
 * the file once the supplier itself has been collected. deleteOnExit covers any files still
 * present when the JVM exits.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import org.openide.util.Utilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FileBasedSupplier implements Supplier<String> {
    private static final Logger LOG = LoggerFactory.getLogger(FileBasedSupplier.class.getName());
    private static File tmpDir = null;

    /**
     * Keeps each Cleaner strongly reachable. A weak reference that is itself collected is never
     * enqueued, and then its file would not be deleted.
     */
    @VisibleForTesting
    static final Set<Cleaner> CLEANERS = Collections.synchronizedSet(Sets.<Cleaner>newHashSet());
    private final File file;
    private Reference<String> contentRef;

    @VisibleForTesting
    File getFile() {
        return file;
    }

    /**
     * On a read error this logs and returns null. get() then caches a soft reference to null, so
     * the next call tries the file again.
     */
    private String load() {
        try {
            return Files.toString(file, Charset.forName("UTF-8"));
        } catch (IOException ex) {
            LOG.info(null, ex);
            return null;
        }
    }

    private static File save(String content) throws IOException {
        File f = File.createTempFile("ijsi", null, getTmpDir());
        f.deleteOnExit();
        Files.write(content, f, Charset.forName("UTF-8"));
        return f;
    }

    /**
     * The first call picks netbeans.user/var/cache/IjsmJdbcProvider if that property is set and
     * the directory exists or can be created, and otherwise a new Guava temp directory. The choice
     * is cached in the static field, and synchronization makes concurrent first calls share one
     * directory.
     */
    private static synchronized File getTmpDir() {
        if (tmpDir == null) {
            String p = System.getProperty("netbeans.user");
            File userdir = (p != null) ? new File(p) : null;
            if (userdir != null) {
                File f = new File(new File(new File(userdir, "var"), "cache"), "IjsmJdbcProvider");
                if (f.mkdirs() || f.isDirectory()) {
                    tmpDir = f;
                }
            }

            if (tmpDir == null) {
                tmpDir = Files.createTempDir();
            }
        }
        return tmpDir;
    }

    @Override
    public String get() {
        // The lock stops two threads from both reloading and replacing contentRef at the same
        // time.
        synchronized (this) {
            String c = contentRef.get();
            if (c == null) {
                c = load();
                contentRef = new SoftReference<String>(c);
            }
            return c;
        }
    }

    public FileBasedSupplier(String content) throws IOException {
        Preconditions.checkNotNull(content, "content");
        file = save(content);
        contentRef = new SoftReference<String>(content);
        CLEANERS.add(new Cleaner(this));
    }

    /**
     * Holds only the File and never the supplier, so it does not keep the supplier reachable. The
     * active reference queue calls run() after the supplier has been collected.
     */
    private static final class Cleaner extends WeakReference<FileBasedSupplier> implements Runnable {
        private final File file;

        public Cleaner(FileBasedSupplier s) {
            super(s, Utilities.activeReferenceQueue());
            file = Preconditions.checkNotNull(s.file, "s.file");
        }

        @Override
        public void run() {
            CLEANERS.remove(this);
            file.delete();
            LOG.trace("cleaner-run-" + file);
        }
    }
}
