/*
 * Builds column metadata through the shared reader and wraps each column in PostgreDBColInfo with
 * its molecule type qualifier. For molecule columns, processColumn runs an extra catalog query per
 * column to recover the qualifier. Every other column gets a null qualifier.
 */
package com.beldetia.ijc.db.postgresql;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.impl.DBColInfoReader;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public class PostgreDBColInfoReader extends DBColInfoReader {
    
    public PostgreDBColInfoReader(AbstractDatabasePlatform dbImpl, JdbcTemplate jt, DBDatabaseInfo dbInfo) {
        super(dbImpl, jt, dbInfo);
    }    
    
    @Override
    protected DBColInfo processColumn(ColData colData) {
        DBColInfo ci = super.processColumn(colData);
        String moleculeType = retrieveMoleculeType(ci, colData);
        return new PostgreDBColInfo(ci, moleculeType);
    }    
    
    private String retrieveMoleculeType(DBColInfo ci, ColData colData) {
        // A non-molecule column returns here without touching the database, so it gets no suffix.
        if(ci.getColumnType() != DBDatabaseInfo.ColumnSQLType.MOLECULE) {
            return null;
        }
        
        // Looks up the column's formatted type (format_type combines type and modifier) in tables
        // visible on the search path, matching table and column names case-insensitively and
        // skipping system and dropped columns.
        final String sql = "SELECT pg_catalog.format_type(attr.atttypid, attr.atttypmod) FROM pg_catalog.pg_attribute attr WHERE attr.attnum > 0 AND NOT attr.attisdropped     AND attr.attrelid = (         SELECT cls.oid         FROM pg_catalog.pg_class cls            LEFT JOIN pg_catalog.pg_namespace ns ON ns.oid = cls.relnamespace         WHERE pg_catalog.pg_table_is_visible(cls.oid)             AND LOWER(cls.relname) = LOWER(?)             AND LOWER(attr.attname) = LOWER(?)     )";
        
        String moleculeType = jt.query(sql, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet rs) throws SQLException, DataAccessException {
                // Only the first row is read; no matching column yields null.
                if(rs.next()) {
                    return rs.getString(1);
                } else {
                    return null;
                }
            }
        }, colData.tableName, colData.columnName);
        
        final String start = "molecule('";
        // Example: molecule('sample') is cut from index 10 to length minus 2, which drops the
        // trailing "')" and leaves sample. Text without this prefix is returned as is.
        if(moleculeType != null && moleculeType.startsWith(start)) {
            moleculeType = moleculeType.substring(start.length(), moleculeType.length() - 2);
        }
        
        return moleculeType;
    }
        
}
