/*
 * Lists and reads molecule type definition files on the database server by loading them into a
 * session temp table with COPY and selecting the rows back. availableMoleculeTypes caches the type
 * names once they are found, while readMoleculeType reads one type file on every call. Both
 * synchronize on one lock because they share the temp table name and the cache.
 */
package com.beldetia.ijc.db.jpc.dif;

import com.im.commons.db.DatabasePlatform;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.GuardedBy;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public final class JPCUtils {

    private static final Logger LOG = Logger.getLogger(JPCUtils.class.getName());
    private static final String MOL_TYPE_DIR = "/etc/beldetia/types";
    private static final String MOL_TYPE_TABLE = "tmp_molecule_types";
    /**
     * The lock serializes every use of the temp table and of MOLECULE_TYPES.
     */
    private static final Object MOL_TYPE_TABLE_LOCK = new Object();
    @GuardedBy("MOL_TYPE_TABLE_LOCK")
    private static final List<String> MOLECULE_TYPES = new ArrayList<>();
    
    private JPCUtils() {
        
    }
    
    public static List<String> availableMoleculeTypes(final DatabasePlatform databasePlatform) {
        synchronized (MOL_TYPE_TABLE_LOCK) {
            // Returns the shared cached list itself; an empty result is never cached, so the next
            // call queries the server again.
            if (!MOLECULE_TYPES.isEmpty()) {
                return MOLECULE_TYPES;
            }
            final JdbcTemplate jt = databasePlatform.getJdbcTemplate();
            try {
                // The temp table is reused within a database session if it exists, and the
                // truncate clears rows left from earlier calls.
                final String createTmpTable = "CREATE TEMP TABLE IF NOT EXISTS "+MOL_TYPE_TABLE+" (txt TEXT)";
                jt.execute(createTmpTable);
                JPCUtils.truncateTempTable(jt, MOL_TYPE_TABLE);

                // The server runs find and each plain file name directly inside the directory
                // becomes one row.
                final String getTypeFiles = "COPY " + JPCUtils.MOL_TYPE_TABLE + " FROM PROGRAM 'find " + MOL_TYPE_DIR + " -maxdepth 1 -type f -printf \"%f\\n\"'";
                jt.execute(getTypeFiles);

                final String allTypes = "SELECT txt FROM "+ MOL_TYPE_TABLE + " ORDER BY txt"; 
                // For example, "sample.type" is returned as "sample", and names without the
                // ".type" ending are dropped.
                MOLECULE_TYPES.addAll(jt.query(allTypes, new ResultSetExtractor<Collection<? extends String>>() {
                    public List<String> extractData(final ResultSet rs) throws SQLException, DataAccessException {
                        rs.setFetchSize(1000);
                        final String extension = ".type";
                        final List<String> ret = new ArrayList<String>();
                        while (rs.next()) {
                            final String fileName = rs.getString("txt");
                            if (fileName.endsWith(extension)) {
                                ret.add(fileName.substring(0, fileName.length() - extension.length()));
                            }                                                        
                        }
                        return ret;
                    }
                }));
                JPCUtils.truncateTempTable(jt, JPCUtils.MOL_TYPE_TABLE);
            } catch (final DataAccessException ex) {
                LOG.log(Level.INFO, "Molecule types retrieval failed", ex);
                // On failure an empty list is returned and the error is logged at INFO level only.
                return Collections.EMPTY_LIST;
            }
            return MOLECULE_TYPES;
        }
        
    }
    
    public static List<String> readMoleculeType(final DatabasePlatform databasePlatform, final String type) {
        // type names are plain file names inside MOL_TYPE_DIR, see availableMoleculeTypes
        if (type == null || type.isBlank() || type.indexOf('/') >= 0) {
            return Collections.EMPTY_LIST;
        }
        synchronized (MOL_TYPE_TABLE_LOCK) {
            final List<String> info = new ArrayList<>();
            final JdbcTemplate jt = databasePlatform.getJdbcTemplate();
            try {
                final String createTmpTable = "CREATE TEMP TABLE IF NOT EXISTS "+MOL_TYPE_TABLE+" (txt TEXT)";
                jt.execute(createTmpTable);
                JPCUtils.truncateTempTable(jt, MOL_TYPE_TABLE);
                
                // quotes in the type name are doubled to keep the SQL string literal intact
                final String getType = "COPY " + JPCUtils.MOL_TYPE_TABLE + " FROM '"+MOL_TYPE_DIR +"/" + type.replace("'", "''") + ".type'";
                jt.execute(getType);
                
                // Without ORDER BY the returned lines have no order guaranteed by the query.
                final String typeInfo = "SELECT txt FROM "+MOL_TYPE_TABLE; 
                info.addAll(jt.query(typeInfo, new ResultSetExtractor<Collection<? extends String>>() {
                    public List<String> extractData(final ResultSet rs) throws SQLException, DataAccessException {
                        rs.setFetchSize(1000);
                        final List<String> ret = new ArrayList<String>();
                        while (rs.next()) {                            
                            ret.add(rs.getString("txt"));
                        }
                        return ret;
                    }
                }));
                JPCUtils.truncateTempTable(jt, JPCUtils.MOL_TYPE_TABLE);
                return info;
            } catch (final DataAccessException ex) {
                // Errors return an empty list without logging, so callers cannot tell failure from
                // an empty file.
                return Collections.EMPTY_LIST;
            }
        }

    }
    
    private static void truncateTempTable(final JdbcTemplate jt, final String tableName) {
        final String truncate = "TRUNCATE TABLE "+tableName; 
        jt.execute(truncate);
    }

}
