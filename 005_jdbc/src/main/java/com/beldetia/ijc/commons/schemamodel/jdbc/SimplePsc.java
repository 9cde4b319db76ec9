/*
 * Prepares a fixed SQL string on a given connection and binds a list of string values to its
 * placeholders in list order.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.jdbc.core.PreparedStatementCreator;

/**
 * Simple implementation of the <code>PreparedStatementCreator</code>.
 *
 * <p>Note: The implementation supports String parameters only!</p>
 *
 */
final class SimplePsc implements PreparedStatementCreator {
    private final String sql;
    private final ImmutableList<String> params;

    SimplePsc(String sql, ImmutableList<String> params) {
        // Surrounding whitespace is trimmed from the statement text, and a null sql or params
        // throws NullPointerException.
        this.sql = Preconditions.checkNotNull(sql, "sql").trim();
        this.params = Preconditions.checkNotNull(params, "params");
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // JDBC parameters are 1-based, so the first value goes to the first placeholder, and the
        // number of values must match the placeholders in sql.
        int idx = 1;
        for (String v : params) {
            ps.setString(idx++, v);
        }
        return ps;
    }
}
