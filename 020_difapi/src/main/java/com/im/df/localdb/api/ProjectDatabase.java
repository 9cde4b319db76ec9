/*
 * Holds a local project's folder and rewrites connection properties so they point at the embedded
 * Derby database under it. Instances are made only within this package, as ProjectDatabaseSupport
 * does.
 */
package com.im.df.localdb.api;

import java.io.File;
import java.util.Properties;

/**
 * The embedded Derby database of a local project. A local project keeps its connection file in a
 * folder of the project, and the database of a schema in {@code <that folder>/<schema name>/db}.
 */
public final class ProjectDatabase {

    /** The Derby schema the local database's tables are in. */
    static final String DEFAULT_SCHEMA = "APP";

    private final File projectDir;

    ProjectDatabase(File projectDir) {
        this.projectDir = projectDir;
    }

    public File getProjectDir() {
        return projectDir;
    }

    /**
     * Points the connection properties of a local schema at the project's database.
     *
     * @param props the properties of the connection file; {@code database.url} is set, and
     *     {@code database.schema} when it is missing
     * @param folderName the name of the project folder that holds the connection file
     */
    public void fixConnectionDetails(Properties props, String folderName) {
        // Example: project folder /p, folder name conn and schema.name s give /p/conn/s/db, so
        // database.url becomes jdbc:derby: followed by that absolute path.
        File db = new File(new File(new File(projectDir, folderName), props.getProperty("schema.name")), "db");
        // The URL is always replaced; an existing database.schema is kept.
        props.setProperty("database.url", "jdbc:derby:" + db.getAbsolutePath());
        if (props.getProperty("database.schema") == null) {
            props.setProperty("database.schema", DEFAULT_SCHEMA);
        }
    }
}
