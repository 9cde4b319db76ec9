/*
 * Test helpers that share no state: each call opens its own JDBC connection and closes it before
 * returning. Scripts are read from classpath resources and run statement by statement. Query
 * results come back as pipe-joined strings that are easy to compare. The admin tool runs
 * in-process with both console streams captured. Tests usually run the DDL script, then the demo
 * script, then ijcadmin, and then query rows to check the effect.
 */
package com.beldetia.ijc.admintool;

import com.beldetia.ijc.admintool.cmd.Main;
import com.google.common.io.Resources;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates metadata databases from the shipped DDL and the demo schema, and runs ijcadmin as a user
 * would, through {@link Main}.
 */
public final class AdminToolTestSupport {

    /**
     * Filled in with String.format and a database name, so "derby" selects ijc-metadata-derby.sql.
     */
    public static final String DDL = "/com/beldetia/ijc/commons/schemamodel/jdbc/ijc-metadata-%s.sql";
    public static final String DEMO = "/com/beldetia/ijc/admintool/demo-schema.sql";

    private AdminToolTestSupport() {
    }

    /** Runs the statements of the given resources, split at ';' line ends. */
    public static void runScripts(String url, String user, String password, String... resources) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            for (String resource : resources) {
                String sql = Resources.toString(AdminToolTestSupport.class.getResource(resource), StandardCharsets.UTF_8);
                // Lines starting with -- are blanked first, then the text is cut where a semicolon
                // ends a line, with optional spaces after it. A semicolon in the middle of a line
                // stays in its statement, and the last statement runs even without a closing
                // semicolon.
                for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                    // Skips the empty pieces that blank lines or a trailing terminator leave
                    // behind.
                    if (!statement.isBlank()) {
                        s.execute(statement);
                    }
                }
            }
        }
    }

    /** Drops the metadata tables where they exist, for a PostgreSQL database shared by runs. */
    public static void dropTables(String url, String user, String password) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            for (String table : new String[]{"IJC_SCHEMA", "IJC_CUSTOM_ITEMS", "IJC_CUSTOM_ITEMS_SHARING",
                "IJC_AUTHORITIES", "IJC_USER", "IJC_SECURITY_INFO", "IJC_ITEM_USER"}) {
                s.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    /** Rows of a query, each row its columns joined with '|'. */
    public static List<String> rows(String url, String user, String password, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, user, password);
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Columns are 1-based, and a SQL NULL appears as the text null.
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** Runs ijcadmin with the arguments; returns what it printed and logged. */
    public static String ijcadmin(String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        // Both streams go to one autoflushing buffer, so output and error text keep the order they
        // were written in.
        System.setErr(capture);
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
