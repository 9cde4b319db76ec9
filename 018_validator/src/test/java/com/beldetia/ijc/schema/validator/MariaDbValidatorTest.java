/*
 * Runs the validator against MariaDB through a jdbc:mysql: URL that names no schema, next to a
 * second database that holds the same tables and a property table. Connection settings come from
 * system properties with local defaults. Each run creates two databases with random names and
 * drops them in finally: the sound schema must pass all seven stages, and after a table and a
 * column are dropped the report must name both gaps.
 */
package com.beldetia.ijc.schema.validator;

import static org.junit.Assert.*;

import com.beldetia.ijc.schema.validator.api.ElementResult.Type;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The validator on MariaDB, on the .ijs that {@code ijcadmin createIJS} writes for a
 * {@code jdbc:mysql:} URL naming no schema, beside another database that holds the same tables
 * and a JChem property table.
 */
public class MariaDbValidatorTest {

    /**
     * Each setting can be overridden by a system property; the defaults point at a local server.
     */
    static final String URL = System.getProperty("ijc.test.mysql.url", "jdbc:mariadb://localhost:3306/ijctest");
    static final String USER = System.getProperty("ijc.test.mysql.user", "ijc");
    static final String PASSWORD = System.getProperty("ijc.test.mysql.password", "ijc");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String url(String database) {
        return URL.replaceFirst("^jdbc:mariadb:", "jdbc:mysql:").replaceFirst("/[^/?]*(\\?.*)?$", "/" + database + "?permitMysqlScheme");
    }

    /** Also: a missing table or column, or the property table, is not taken from the other database. */
    @Test
    public void soundSchemaThenMissingTableAndColumn() throws Exception {
        // Twelve hex characters from a random UUID; the schema database adds the suffix _s.
        String other = "val_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String database = other + "_s";
        sql("CREATE DATABASE " + other);
        sql("CREATE DATABASE " + database);
        try {
            // The fixture on the other database is built only for what its constructor does there;
            // its reference is not kept.
            new ValidatorFixture(url(other), USER, PASSWORD, null);
            // The property table exists only in the other database, so the validator must not take
            // it from there.
            sql("CREATE TABLE " + other + ".JChemProperties (prop_name VARCHAR(200), prop_value TEXT)");
            ValidatorFixture db = new ValidatorFixture(url(database), USER, PASSWORD, null);
            db.storeSchema("S1", "Demo");
            ValidatorFixture.Run run = new ValidatorFixture.Run(db.createIjs(tmp.newFolder(), "S1", "Demo"), false, false).execute();
            assertEquals(run.report.toString(), Type.SUCCESS, run.result);
            assertEquals(7, run.stages.size());

            // A second run after dropping ASSAY and CPD's NAME column must report both in the
            // integrity stages.
            db.jdbc.execute("DROP TABLE ASSAY");
            db.jdbc.execute("ALTER TABLE CPD DROP COLUMN NAME");
            run = new ValidatorFixture.Run(db.createIjs(tmp.newFolder(), "S1", "Demo"), false, false).execute();
            assertNotNull(run.report.toString(), run.find("Schema integrity validation / Entity integrity", "No table 'ASSAY' found for entity 'Assays'"));
            assertNotNull(run.find("Schema integrity validation / Field integrity", "FAILURE Column 'NAME' not found in table"));
        } finally {
            // Both databases are dropped even when an assertion fails.
            sql("DROP DATABASE " + other);
            sql("DROP DATABASE " + database);
        }
    }

    /**
     * Opens a connection on the base URL for each statement and closes it after one execute.
     */
    private static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
