package com.beldetia.ijc.db.postgresql;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.AbstractDBInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.DBUtils;

import java.sql.Types;
import java.util.logging.Logger;

/**
 * Database information about PostgreSQL server.
 */
public final class PostgreSQLDbInfo extends AbstractDBInfo {

    private static final Logger LOG = Logger.getLogger(PostgreSQLDbInfo.class.getName());
    
    private final boolean jpcInstalled;
    private final boolean jpcRunning;

    /**
     * The cartridge flags are fixed for the lifetime of this object and come from the probes run
     * when it is created.
     */
    public PostgreSQLDbInfo(String dbIdentifierQuoteString, boolean jpcInstalled, boolean jpcRunning) {
        super(DBType.POSTGRESQL, dbIdentifierQuoteString);
        
        this.jpcInstalled = jpcInstalled;
        this.jpcRunning = jpcRunning;
            
        unsupportedDatabaseOperations.add(DBDatabaseInfo.DatabaseOperation.SEQUENCES);
        // PostgreSQL rejects SELECT DISTINCT when ORDER BY uses an expression that is not in the
        // select list.
        unsupportedDatabaseOperations.add(DBDatabaseInfo.DatabaseOperation.SELECT_DISTINCT_WITH_ORDER_BY_WHEN_COLUMN_NOT_AMONG_SELECT_COLS);
    }

    @Override
    public String prepareDefaultFromDatabaseMetadata(String value, DBDatabaseInfo.ColumnSQLType colType) {
        if (value == null) {
            return null;
        }
        if (colType == null) {
            LOG.warning("Unrecognised column type - default value may be incorrect");
            return value;
        }

        // Although these are stored with quotes, the metadata
        // holds no info about how to distinguish if the value itself is a string
        // so we must just hack the trailing ::character varying if present
        // value is non-null for these cases
        if (colType.toString().startsWith("VARCHAR")
                || colType.toString().startsWith("CHAR")
                || colType.toString().startsWith("DATE")
                || colType.toString().startsWith("TIME"))
        {
            String separator = "::";
            // lastIndexOf cuts only the final cast, so "'a::b'::character varying" keeps "'a::b'"
            // before quotes are stripped.
            int indexOfSeparator = value.lastIndexOf(separator);
            if (indexOfSeparator >= 0) {
                return DBUtils.stripQuotes(value.substring(0, indexOfSeparator));
            }
        }

        // for numbers and other column types if there is a :: in there it just part of the value
        return value;
    }

    @Override
    public boolean isSupportsSchemas() {
        return true;
    }
    
    @Override
    public NativeType nativeType(int jdbcType, String suppliedType, int size, int scale) {
        // Every JDBC OTHER column is reported as MOLECULE with size 0, whatever suppliedType says.
        if (jdbcType == Types.OTHER) {
            return new PlatformNativeType(jdbcType, "MOLECULE", 0, "MOLECULE");
        } else {
            return super.nativeType(jdbcType, suppliedType, size, scale);
        }
    }    
    
    @Override
    public boolean isCartridgeInstalled() {
        return jpcInstalled;
    }

    @Override
    public boolean isCartridgeRunning() {
        return jpcRunning;
    }    
  
}
