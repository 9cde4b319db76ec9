/*
 * Reads and writes item sharing privileges in the IJC_CUSTOM_ITEMS_SHARING table, one row per
 * combination of schema id, custom item id, authority and privilege. Loading builds a select whose
 * where clause includes only the constraint fields that are set, and maps each row to an
 * IjsItemPrivilege. Saving accepts inserts only, and deleting removes rows that match on all four
 * columns. Inserts and deletes bind the same four values in the same order, so one batch setter
 * serves both. Change detection always reports no change.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsItemPrivilege;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemPrivilegesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;

final class JdbcItemPrivilegesProvider implements IjsItemPrivilegesProvider {
    private static final Logger LOG = LoggerFactory.getLogger(JdbcItemPrivilegesProvider.class.getName());

    private final JdbcTemplate jdbcTemplate;
    /**
     * The table name is resolved once from the schema and concatenated into every statement.
     */
    private final SchemaQualifiedName tableSqn;

    public JdbcItemPrivilegesProvider(
            final JdbcTemplate jdbcTemplate,
            final String databaseSchema) {
        this.jdbcTemplate = jdbcTemplate;
        tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_CUSTOM_ITEMS_SHARING");
    }

    @Override
    public Iterable<? extends IjsItemPrivilege> loadPrivileges(final Constraint c)
    		throws IjsStorageAccessException {
    	try {
            // The set constraint values become bound parameters; none of them is pasted into the
            // SQL text.
            final PreparedStatementCreator psc = buildPsc("select * from " + tableSqn, c);
            return jdbcTemplate.query(psc, new RowMapper<IjsItemPrivilege>() {
                @Override
                public IjsItemPrivilege mapRow(final ResultSet rs, final int rowNum) throws SQLException {
                    final IjsItemPrivilege.Builder builder = IjsItemPrivilege.builder()
                            .forItem(rs.getString("SCHEMA_ID"), rs.getString("CUSTOM_ITEM_ID"))
                            .forAuthority(rs.getString("AUTHORITY"))
                            .privilege(rs.getString("PRIV"));
                    return builder.build();
                }
            });
        } catch (final DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
	public void savePrivileges(
			final List<? extends IjsItemPrivilege> inserts,
			final List<? extends IjsItemPrivilege> updates) throws IjsStorageAccessException {
		// As the message states, every column is part of the key, so a non-empty updates list
		// fails with IllegalArgumentException before any insert runs.
		Preconditions.checkArgument(updates.isEmpty(), "Won't update " + tableSqn + " records. All columns belong to PK");
        jdbcTemplate.batchUpdate(
                "insert into " + tableSqn + " (SCHEMA_ID, CUSTOM_ITEM_ID, AUTHORITY, PRIV) values (?, ?, ?, ?)",
                buildInsertDeleteBatchSetter(inserts));
	}
    
    @Override
	public void deletePrivileges(final List<? extends IjsItemPrivilege> deletes) throws IjsStorageAccessException {
        // A row is deleted only when all four of its columns equal the given privilege's values.
        jdbcTemplate.batchUpdate(
                "delete from " + tableSqn + " where SCHEMA_ID = ? and CUSTOM_ITEM_ID = ? and AUTHORITY = ? and PRIV = ?",
                buildInsertDeleteBatchSetter(deletes));
	}

    @Override
    public boolean detectChanges(final Constraint c) throws IjsStorageAccessException {
        // Returns false whatever the constraint is.
        return false;
    }

    /**
     * Builds the select from baseSql plus an optional where clause. Each non-empty constraint
     * field adds one condition, joined by " and ", in the fixed order schema, item, authority,
     * privilege, and its value is added to the parameter list in the same order. For example, with
     * schema id S1 and privilege P set and the other two fields empty, the SQL is baseSql + "
     * where SCHEMA_ID = ? and PRIV = ?" with parameters [S1, P]. With no field set, the SQL is
     * baseSql unchanged and there are no parameters.
     */
    private static PreparedStatementCreator buildPsc(final String baseSql, final Constraint constraint) {
        // A null baseSql fails here with a NullPointerException, so the next check only ever
        // rejects the empty string.
        Preconditions.checkNotNull(baseSql, "baseSql");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(baseSql), "Empty or null baseSql");
        Preconditions.checkNotNull(constraint, "constraint");
        final StringBuilder sqlBuilder = new StringBuilder();
        final ImmutableList.Builder<String> paramsBuilder = ImmutableList.builder();
        if (!Strings.isNullOrEmpty(constraint.getSchemaId())) {
            // A non-zero length means an earlier condition exists, so only the first condition is
            // added without " and ".
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("SCHEMA_ID = ?");
            paramsBuilder.add(constraint.getSchemaId());
        }
        if (!Strings.isNullOrEmpty(constraint.getItemId())) {
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("CUSTOM_ITEM_ID = ?");
            paramsBuilder.add(constraint.getItemId());
        }
        if (!Strings.isNullOrEmpty(constraint.getAuthorityId())) {
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("AUTHORITY = ?");
            paramsBuilder.add(constraint.getAuthorityId());
        }
        if (!Strings.isNullOrEmpty(constraint.getPrivilegeId())) {
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("PRIV = ?");
            paramsBuilder.add(constraint.getPrivilegeId());
        }
        // The where keyword is inserted at position 0 first and the base SQL after it, so the base
        // SQL ends up in front.
        if (sqlBuilder.length() > 0) {
            sqlBuilder.insert(0, " where ");
            sqlBuilder.insert(0, baseSql);
        }
        final String sql = sqlBuilder.length() > 0 ? sqlBuilder.toString() : baseSql;
        // The parameter list holds one value for each placeholder, in placeholder order.
        return new SimplePsc(sql, paramsBuilder.build());
    }

	private static BatchPreparedStatementSetter buildInsertDeleteBatchSetter(final List<? extends IjsItemPrivilege> privileges) {
		return new BatchPreparedStatementSetter() {
		    @Override
		    public void setValues(final PreparedStatement ps, final int i) throws SQLException {
		        // The parameter order (schema id, item id, authority id, privilege id) matches
		        // both the insert column list and the delete where clause.
		        final IjsItemPrivilege privilege = privileges.get(i);
		        ps.setString(1, privilege.getItemRef().getSchemaId());
		        ps.setString(2, privilege.getItemRef().getItemId());
		        ps.setString(3, privilege.getAuthorityRef().getAuthorityId());
		        ps.setString(4, privilege.getPrivilegeId());
		    }

		    @Override
		    public int getBatchSize() {
		        return privileges.size();
		    }
		};
	}
}
