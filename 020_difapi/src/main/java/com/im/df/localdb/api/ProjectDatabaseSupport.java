/*
 * Walks up the folder tree from a file until it finds project properties, then reads them to
 * decide whether the project has a Derby database, and if so returns a ProjectDatabase for that
 * folder.
 */
package com.im.df.localdb.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Finds the local database of a project from a file inside the project. A project folder has
 * {@code .wbproject/project.properties}; its {@code local.database.type} names the kind of local
 * database ({@code derby} is the only kind).
 */
public final class ProjectDatabaseSupport {

    private static final String PROJECT_PROPERTIES = ".wbproject/project.properties";

    private ProjectDatabaseSupport() {
    }

    /**
     * The local database of the nearest project folder above the file, or null when the file is
     * in no project or the project has no Derby database.
     */
    public static ProjectDatabase findProjectDatabase(FileObject file) {
        // The search starts at the file's parent folder and ends at the root.
        for (FileObject dir = file.getParent(); dir != null; dir = dir.getParent()) {
            FileObject propsFile = dir.getFileObject(PROJECT_PROPERTIES);
            if (propsFile != null) {
                Properties props = new Properties();
                try (InputStream in = propsFile.getInputStream()) {
                    props.load(in);
                } catch (IOException ex) {
                    // A properties file that cannot be read stops the search with an unchecked
                    // exception instead of being skipped.
                    throw new UncheckedIOException(ex);
                }
                // Only the nearest project counts: if its database type is not derby, the search
                // ends with null instead of trying folders further up.
                if ("derby".equals(props.getProperty("local.database.type"))) {
                    File projectDir = FileUtil.toFile(dir);
                    return new ProjectDatabase(projectDir);
                }
                return null;
            }
        }
        return null;
    }
}
