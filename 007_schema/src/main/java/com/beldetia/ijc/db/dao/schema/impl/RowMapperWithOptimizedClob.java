package com.beldetia.ijc.db.dao.schema.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 *
 * @param <T> return type
 */
abstract class RowMapperWithOptimizedClob<T> implements RowMapper<T> {


    protected RowMapperWithOptimizedClob() {
    }

    @Override
    public abstract T mapRow(ResultSet rs, int rowNum) throws SQLException;

    /**
     * Return the String value of a CLOB column by the specified name.
     *
     * @param rs         is the ResultSet holding the data
     * @param columnName is the column name to retrieve.
     * @param lobHandler optimization requirs lobHandler
     * @return Clob value
     * @throws SQLException in case of database failure
     */
    protected final String getClobAsString(final ResultSet rs, final String columnName, final LobHandler lobHandler)
        throws SQLException {
        Preconditions.checkNotNull(rs, "rs");
        Preconditions.checkNotNull(columnName, "columnName");
        Preconditions.checkNotNull(lobHandler, "lobHandler");

        // On the first call for a column, the metadata is scanned for <name>_LEN and the result is
        // cached. The cache is keyed by column name only, so one instance assumes the same column
        // layout in every result set it maps.
        Boolean optimizedFlag = optimized.get(columnName);
        if (null == optimizedFlag) {
            /* A CLOB column is read optimized if its length column (<name>_LEN) is available */
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // Matching is case-insensitive, since databases report column names in different
                // cases.
                if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(columnName + "_LEN")) {
                    optimizedFlag = Boolean.TRUE;
                    break;
                }
            }
            if (null == optimizedFlag) {
                optimizedFlag = Boolean.FALSE;
            }
            optimized.put(columnName, optimizedFlag);
        }

        // Without a length column, MAX_VALUE forces the LOB path. For example, a length of 3999
        // reads <name>_STR, while 4000 or more reads through the LobHandler. A NULL length reads
        // as 0 and so takes the _STR path.
        final int len = optimizedFlag ? rs.getInt(columnName + "_LEN") : Integer.MAX_VALUE;

        final String value;
        if (len < 4000) {
            value = rs.getString(columnName + "_STR");
        } else {
            value = lobHandler.getClobAsString(rs, columnName);
        }
        return value;
    }

    /**
     * Caches per column name whether the optimized length and string columns are available.
     */
    private final Map<String, Boolean> optimized = Maps.newConcurrentMap();

}
