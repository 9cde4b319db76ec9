package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

/**
 * Base class for <code>RowMapper</code> implementations which may require
 * CLOB columns to be read as strings.
 *
 * @param <T> the type to convert the row into
 */
abstract class OptimizedRowMapper<T> implements RowMapper<T> {
    /**
     * Caches, per column name, whether a matching <column>_LEN column exists. The cache is filled
     * on first use, so an instance assumes one result-set shape.
     */
    private final Map<String, Boolean> optimized = Maps.newHashMap();
    private DefaultLobHandler lobHandler = null;
    
    protected OptimizedRowMapper() {
    }

    @Override
    public abstract T mapRow(ResultSet rs, int rowNum) throws SQLException;

    /**
     * Uses the <column>_STR varchar column when a _LEN column exists and its value is below 4000.
     * Otherwise it reads the CLOB itself. A NULL length is read by getInt as 0, so a NULL value
     * comes back as null through _STR.
     */
    protected final String getClobAsString(ResultSet rs, String columnName) throws SQLException {
        // check optimization status
        Boolean o = optimized.get(columnName);
        if (o == null) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(columnName+"_LEN")) {
                    o = true;
                    break;
                }
            }
            // no length column
            if (o == null) {
                o = false;
            }
            optimized.put(columnName, o);
        }
        // pull the length
        int len = o ? rs.getInt(columnName+"_LEN") : Integer.MAX_VALUE;
        // get the string value
        String value;
        if (len < 4000) {
            value = rs.getString(columnName+"_STR");
        } else {
            // The LOB handler is created only when the first long or unmeasured value is read.
            if (lobHandler == null) {
                lobHandler = new DefaultLobHandler();
            }
            value = lobHandler.getClobAsString(rs, columnName);
        }
        return value;
    }
}
