/*
 * Queries an Oracle database, through the platform's JdbcTemplate, for the list of molecule type
 * names and for the text of one type's definition file. availableMoleculeTypes fills a static list
 * on its first successful query and returns that list afterwards. readMoleculeType first calls
 * createReadMolTypeFunction, which counts matching functions in all_objects and, unless exactly
 * one is found, creates a directory object and a UTL_FILE reading function. It then calls that
 * function with the type name and splits the returned text into lines. Both public methods hold
 * the same static lock, so cache filling and function creation never overlap.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.im.commons.db.DatabasePlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.GuardedBy;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DIF-related utilities.
 */
public final class JCCUtils {

    private static final Logger LOG = Logger.getLogger(JCCUtils.class.getName());
    /**
     * Shared by both public methods, so one thread at a time either fills the cache or checks and
     * creates the database function.
     */
    private static final Object MOL_TYPE_TABLE_LOCK = new Object();
    
    /**
     * An empty list means "not loaded yet". A failed query adds nothing, so the next call queries
     * again.
     */
    @GuardedBy("MOL_TYPE_TABLE_LOCK")
    private static final List<String> MOLECULE_TYPES = new ArrayList<>();
    
    private static final String MOLECULE_TYPES_QUERY =
            "SELECT NAME FROM TABLE(CHORAL_OWNER.TYPE_ID_MAP_PACKAGE.GET_TABLE) ORDER BY NAME";
    /**
     * Compared in upper case against object_name in all_objects, where Oracle stores unquoted
     * identifiers in upper case, and also used to create and call the function.
     */
    private static final String FUNCTION_READ_MOLTYPE = "CHORAL_READ_MOLTYPE";
    private static final String MOLTYPE_DIR = "/opt/beldetia/choral/data/types";
    /**
     * Named in CREATE DIRECTORY and again inside the function body's UTL_FILE.FOPEN, so both
     * places always refer to the same directory object.
     */
    private static final String DIRECTORY_OBJECT = "CHORAL_TYPES";

    private JCCUtils() {
    }

    /**
     * Utility to retrieve all available molecule types.
     * 
     * @param platform database platform
     * @return list of molecule types
     */
    public static List<String> availableMoleculeTypes(DatabasePlatform platform) {
        synchronized (MOL_TYPE_TABLE_LOCK) {
            if (!MOLECULE_TYPES.isEmpty()) {
                return MOLECULE_TYPES;
            }

            JdbcTemplate jt = platform.getJdbcTemplate();
            try {
                MOLECULE_TYPES.addAll(
                        jt.queryForList(MOLECULE_TYPES_QUERY, String.class)
                );
            } catch (DataAccessException ex) {
                LOG.log(Level.INFO, "Molecule types retrieval failed", ex);
                // The fallback list is not cached, so the next call retries the query.
                return Collections.emptyList();
            }

            return MOLECULE_TYPES;
        }
    }

    /**
     * Reads definition of given molecule type exported to a file.
     * Requires Oracle's UTL_FILE support and read privilege for /opt/beldetia/choral/data/types
     * directory for executing user.
     * 
     * @param platform database platform
     * @param dbschema database schema
     * @param type molecule type
     * @return definition of molecule type, each line in separate string element
     */
    public static List<String> readMoleculeType(DatabasePlatform platform, String dbschema, String type) {
        // A null or blank type returns an empty list before any lock or database work.
        if (type == null || type.isBlank()) {
            return Collections.emptyList();
        }
        synchronized (MOL_TYPE_TABLE_LOCK) {
            JdbcTemplate jt = platform.getJdbcTemplate();
            boolean success = createReadMolTypeFunction(jt, dbschema);
            if (!success) {
                return Collections.emptyList();
            }
            String sql = "SELECT " + FUNCTION_READ_MOLTYPE + "(?) from dual";
            try {
                // The type is bound as a parameter, and the function appends ".type" to it. For
                // example, "foo" reads foo.type from the directory object.
                String txt = jt.queryForObject(sql, String.class, type);
                // The function ends every line with chr(10), and split drops trailing empty
                // strings. So "a\nb\n" becomes [a, b].
                List<String> info = Arrays.asList(txt.split("\n"));
                return info;
            } catch (DataAccessException ex) {
                LOG.log(Level.SEVERE, "Error during reading molecule type " + type, ex);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Creates function in database schema that reads content of file in specific directory
     * defined via MOLTYPE_DIR. If the function already exists nothing is created.
     */
    private static boolean createReadMolTypeFunction(JdbcTemplate jt, String dbschema) {
        // The owner filter and its placeholder are added only for a non-null schema, and args is
        // built to match, with zero or one value.
        String sql = "SELECT COUNT(*) FROM all_objects"
                + " WHERE object_type = 'FUNCTION'"
                + (dbschema != null ? " AND owner = ?" : "")
                + "   AND object_name = '" + FUNCTION_READ_MOLTYPE + "'";
        Object[] args = dbschema != null ? new Object[]{dbschema} : new Object[0];
        try {
            int count = jt.queryForObject(sql, Integer.class, args);
            // Only a count of exactly one counts as existing. Zero, or several owners when no
            // schema is given, falls through to creation.
            if (count == 1) {
                return true;
            }
        } catch (DataAccessException ex) {
            LOG.log(Level.INFO, "Failed to retrieve function names", ex);
            return false;
        }

        // The directory object is created or replaced every time the function is found missing.
        sql = "CREATE OR REPLACE DIRECTORY " + DIRECTORY_OBJECT
                + " AS '" + MOLTYPE_DIR + "'";
        try {
            jt.execute(sql);
            // Each line, up to 32767 bytes, is appended with chr(10), and the NO_DATA_FOUND raised
            // at end of file ends the loop.
            sql = "CREATE FUNCTION " + FUNCTION_READ_MOLTYPE + " (moltype VARCHAR2) RETURN CLOB IS\n"
                    + "    f UTL_FILE.FILE_TYPE;\n"
                    + "    line CLOB;\n"
                    + "    txt CLOB;\n"
                    + "BEGIN\n"
                    + "    txt := '';\n"
                    + "    f := UTL_FILE.FOPEN('" + DIRECTORY_OBJECT + "', moltype || '.type', 'R', 32767);\n"
                    + "    LOOP\n"
                    + "        BEGIN\n"
                    + "            UTL_FILE.GET_LINE(f, line, 32767);\n"
                    + "            txt := txt || line || chr(10);\n"
                    + "        EXCEPTION WHEN NO_DATA_FOUND THEN\n"
                    + "            EXIT;\n"
                    + "        END;\n"
                    + "    END LOOP;\n"
                    + "    UTL_FILE.FCLOSE(f);\n"
                    + "    RETURN txt;\n"
                    + "END;\n";
        } catch (DataAccessException ex) {
            LOG.log(Level.INFO, "Error during creating " + FUNCTION_READ_MOLTYPE + " function", ex);
            return false;
        }
        try {
            jt.execute(sql);
            return true;
        } catch (DataAccessException ex) {
            LOG.log(Level.INFO, "Error during creating " + FUNCTION_READ_MOLTYPE + " function", ex);
            return false;
        }
    }

}
