/*
 * Stores authority records in the IJC_AUTHORITIES table of the configured database schema through
 * a shared JdbcTemplate. Loading maps each row to an IjsAuthority, saving runs an insert batch
 * followed by an update batch, and deleting runs a batch keyed by the AUTHORITY column. The insert
 * statement lists its columns in the same order as the update's placeholders (DESCRIPTION, RANK,
 * AUTHORITY), so one batch setter fills both. Each method catches Spring's DataAccessException and
 * rethrows it as IjsStorageAccessException.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsAuthority;
import com.beldetia.ijc.commons.schemamodel.api.IjsAuthorityRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsAuthoritiesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Strings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

final class JdbcAuthoritiesProvider implements IjsAuthoritiesProvider {
    private final JdbcTemplate  jdbcTemplate;
    /**
     * The table name is fixed at construction and concatenated into every SQL string below.
     */
    private final SchemaQualifiedName tableSqn;

    public JdbcAuthoritiesProvider(JdbcTemplate jdbcTemplate, String databaseSchema) {
        this.jdbcTemplate = jdbcTemplate;
        this.tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_AUTHORITIES");
    }

    @Override
    public Iterable<? extends IjsAuthority> loadAuthorities() throws IjsStorageAccessException {
        try {
            return jdbcTemplate.query("select * from " + tableSqn, new RowMapper<IjsAuthority>() {
                @Override
                public IjsAuthority mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                    final IjsAuthority.Builder b = IjsAuthority.builder();
                    b.identifiedBy(rs.getString("AUTHORITY"));
                    b.description(rs.getString("DESCRIPTION"));
                    // RANK may be SQL NULL, and getInt would return 0 for it, so this check leaves
                    // the position unset instead of recording position 0.
                    if (null != rs.getObject("RANK")) {
                        b.position(rs.getInt("RANK"));
                    }
                    return b.build();
                }
            });
        } catch (final DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public void saveAuthorities(final List<? extends IjsAuthority> inserts, final List<? extends IjsAuthority> updates) throws IjsStorageAccessException {
        try {
            // Inserts are sent before updates as two separate batches. Both batches use the same
            // setter because the insert column order matches the update's placeholder order:
            // description, rank, then the AUTHORITY key.
            jdbcTemplate.batchUpdate(
                "insert into " + tableSqn + " (DESCRIPTION, RANK, AUTHORITY) values (?, ?, ?)",
                buildInsertUpdateBatchSetter(inserts));
            jdbcTemplate.batchUpdate(
                "update " + tableSqn + " set DESCRIPTION = ?, RANK = ? where AUTHORITY = ?",
                buildInsertUpdateBatchSetter(updates));
        } catch (final DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public void deleteAuthorities(final List<? extends IjsAuthorityRef> deletes) throws IjsStorageAccessException {
        try {
            jdbcTemplate.batchUpdate(
                "delete from " + tableSqn + " where AUTHORITY = ?",
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(final PreparedStatement ps, final int i) throws SQLException {
                        // The template calls setValues once for each index from 0 to
                        // getBatchSize()-1, so each delete binds only the authority id of the ref
                        // at that index.
                        final IjsAuthorityRef ref = deletes.get(i);
                        ps.setString(1, ref.getAuthorityId());
                    }

                    @Override
                    public int getBatchSize() {
                        return deletes.size();
                    }
                });
        } catch (final DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    /**
     * Builds the setter shared by insert and update. Parameter 1 is the description, 2 is the rank
     * and 3 is the authority id, matching both SQL strings in saveAuthorities.
     */
    private static BatchPreparedStatementSetter buildInsertUpdateBatchSetter(final List<? extends IjsAuthority> users) {
        return new BatchPreparedStatementSetter() {
            @Override
            public void setValues(final PreparedStatement ps, final int i) throws SQLException {
                final IjsAuthority authority = users.get(i);
                // An empty description is stored as NULL, just as a null one is, so a saved ""
                // reads back as null through loadAuthorities.
                if (Strings.isNullOrEmpty(authority.getDescription())) {
                    ps.setNull(1, Types.VARCHAR);
                } else {
                    ps.setString(1, authority.getDescription());
                }
                // The position is a boxed value, so it must be checked for null before setInt
                // unboxes it; a null position is written as SQL NULL.
                if (authority.getPosition() == null) {
                    ps.setNull(2, Types.INTEGER);
                } else {
                    ps.setInt(2, authority.getPosition());
                }
                ps.setString(3, authority.getAuthorityId());
            }

            @Override
            public int getBatchSize() {
                return users.size();
            }
        };
    }
}
