/*
 * Reads, writes and deletes user login records in the IJC_USER table through a Spring
 * JdbcTemplate. Loads build a WHERE clause from the optional schema id and username in a
 * Constraint and bind them through SimplePsc. Saves and deletes run batch statements whose rows
 * come from the passed lists by index. Each Spring DataAccessException is rethrown as
 * IjsStorageAccessException, so callers see one checked exception type.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.beldetia.ijc.commons.schemamodel.api.IjsUserRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.beldetia.ijc.commons.schemamodel.spi.IjsUsersProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC based <code>IjsUsersProvider</code> implementation.
 *
 */
final class JdbcUsersProvider implements IjsUsersProvider {
    private final JdbcTemplate jdbcTemplate;
    private final SchemaQualifiedName tableSqn;

    public JdbcUsersProvider(JdbcTemplate jdbcTemplate, String databaseSchema) {
        this.jdbcTemplate = jdbcTemplate;
        this.tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_USER");
    }

    @Override
    public Iterable<? extends IjsUser> loadUsers(Constraint c) throws IjsStorageAccessException {
        try {
            // create the SQL PreparedStatementCreator
            PreparedStatementCreator psc = buildPsc("select * from "+tableSqn, c);
            // execute
            return jdbcTemplate.query(psc, new RowMapper<IjsUser>(){
                @Override
                public IjsUser mapRow(ResultSet rs, int rowNum) throws SQLException {
                    IjsUser.Builder b = IjsUser.builder();
                    // A user is keyed by the pair SCHEMA_ID and USERNAME, the same pair that the
                    // update and delete statements match on.
                    b.identifiedBy(rs.getString("SCHEMA_ID"), rs.getString("USERNAME"));
                    java.sql.Timestamp loginTime = rs.getTimestamp("LOGIN_TIME");
                    // A NULL LOGIN_TIME leaves the builder's login time unset rather than using
                    // zero, which matches saveUsers storing a missing login time as NULL.
                    if (loginTime != null) {
                        b.loginAt(loginTime.getTime());
                    }
                    return b.build();
                }
            });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public void saveUsers(List<? extends IjsUser> inserts, List<? extends IjsUser> updates)
            throws IjsStorageAccessException {
        // Inserts run as one batch, then updates as a second batch, and an exception from the
        // insert batch means the updates are not attempted. Both statements list their
        // placeholders as LOGIN_TIME, SCHEMA_ID, USERNAME, with the update keeping the key columns
        // in its WHERE clause, so one setter builder serves both.
        try {
            // inserts
            jdbcTemplate.batchUpdate("insert into "+tableSqn+" (LOGIN_TIME, SCHEMA_ID, USERNAME) values (?, ?, ?)",
                    buildInsertUpdateBatchSetter(inserts));

            // updates
            jdbcTemplate.batchUpdate("update "+tableSqn+" set LOGIN_TIME = ? where SCHEMA_ID = ? and USERNAME = ?",
                    buildInsertUpdateBatchSetter(updates));
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public void deleteUsers(final List<? extends IjsUserRef> deletes) throws IjsStorageAccessException {
        try {
            // deletes
            jdbcTemplate.batchUpdate("delete from "+tableSqn+" where SCHEMA_ID = ? and USERNAME = ?",
                    new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    // Batch row i deletes the user named by the i-th reference's schema id and
                    // username, and the batch has deletes.size() rows.
                    IjsUserRef ref = deletes.get(i);
                    ps.setString(1, ref.getSchemaRef().getSchemaId());
                    ps.setString(2, ref.getUsername());
                }

                @Override
                public int getBatchSize() {
                    return deletes.size();
                }
            });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    /**
     * Appends a condition only for constraint fields that are non-null and non-empty, and adds
     * each value to the parameter list in the same order as its placeholder. For example, schema
     * id S1 with an empty username gives baseSql plus " where SCHEMA_ID = ?" with parameters [S1].
     * When both fields are empty, the result is baseSql unchanged with no parameters.
     */
    private static PreparedStatementCreator buildPsc(String baseSql, Constraint constraint) {
        Preconditions.checkNotNull(baseSql, "baseSql");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(baseSql), "Empty or null baseSql");
        Preconditions.checkNotNull(constraint, "constraint");

        // compute prepared statement
        StringBuilder sqlBuilder = new StringBuilder();
        ImmutableList.Builder<String> paramsBuilder = ImmutableList.builder();
        if (!Strings.isNullOrEmpty(constraint.getSchemaId())) {
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("SCHEMA_ID = ?");
            paramsBuilder.add(constraint.getSchemaId());
        }
        if (!Strings.isNullOrEmpty(constraint.getUsername())) {
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("USERNAME = ?");
            paramsBuilder.add(constraint.getUsername());
        }
        // The conditions are built first and the base SQL and WHERE keyword are prepended
        // afterwards, so the keyword appears only when at least one condition exists.
        if (sqlBuilder.length() > 0) {
            sqlBuilder.insert(0, " where ");
            sqlBuilder.insert(0, baseSql);
        }
        // finalize
        String sql = sqlBuilder.length() > 0 ? sqlBuilder.toString() : baseSql;
        return new SimplePsc(sql, paramsBuilder.build());
    }

    /**
     * Returns a setter for statements whose three placeholders are, in order, LOGIN_TIME,
     * SCHEMA_ID and USERNAME, with batch row i taking its values from the i-th user.
     */
    private static BatchPreparedStatementSetter buildInsertUpdateBatchSetter(final List<? extends IjsUser> users) {
        return new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                IjsUser user = users.get(i);
                // LOGIN_TIME, SCHEMA_ID, USERNAME
                if (user.getLoginTime() == null) {
                    // A user without a login time is stored as a typed SQL NULL, which loadUsers
                    // maps back to an unset login time.
                    ps.setNull(1, Types.TIMESTAMP);
                } else {
                    // Written with setTimestamp, and loadUsers reads it back with getTimestamp, so
                    // the time of day is kept.
                    ps.setTimestamp(1, new java.sql.Timestamp(user.getLoginTime()));
                }
                ps.setString(2, user.getSchemaRef().getSchemaId());
                ps.setString(3, user.getUsername());
            }

            @Override
            public int getBatchSize() {
                return users.size();
            }
        };
    }

}
