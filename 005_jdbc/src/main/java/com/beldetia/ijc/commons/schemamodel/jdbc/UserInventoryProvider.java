/*
 * Stores per-user inventory items in the IJC_ITEM_USER table through a Spring JdbcTemplate.
 * Loading builds a select whose where clause holds only the constraint fields that are set, and
 * maps each row to an item. Saving runs the insert batch and then the update batch. Deleting runs
 * one batch keyed by schema id, item id, type and username. One setter serves both insert and
 * update, so both statements bind INFO first and the four key columns after it. Every
 * DataAccessException is rethrown as an IjsStorageAccessException.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsInventoryItemRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsInventoryProvider;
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

final class UserInventoryProvider implements IjsInventoryProvider {

  public UserInventoryProvider(JdbcTemplate jdbcTemplate,
                               SimpleSqlTemplates sqlt,
                               String databaseSchema) {
    this.jdbcTemplate = jdbcTemplate;
    this.sqlt = sqlt;
    // The table name is qualified with the given database schema and concatenated into every
    // statement this class issues.
    this.tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_ITEM_USER");
  }

  @Override
  public Iterable<? extends IjsInventoryItem> loadInventory(final Constraint constraint)
      throws IjsStorageAccessException {
    try {
      // The INFO column is selected through the expression that sqlt produces for CLOB data rather
      // than by its bare name.
      final PreparedStatementCreator psc = buildPsc(
          "select SCHEMA_ID, ITEM_ID, USERNAME, TYPE, " + sqlt.sqlClobData("INFO") + " from " + tableSqn,
          constraint
      );
      return jdbcTemplate.query(psc, new OptimizedRowMapper<IjsInventoryItem>() {
        @Override
        public IjsInventoryItem mapRow(ResultSet rs, int rowNum) throws SQLException {
          // getClobAsString reads the INFO value under the column name INFO, so the select must
          // keep that label.
          final IjsInventoryItem.Builder builder = IjsInventoryItem.builder()
              .identifiedBy(rs.getString("SCHEMA_ID"), rs.getString("ITEM_ID"))
              .owner(rs.getString("USERNAME"))
              .type(rs.getString("TYPE"))
              .content(getClobAsString(rs, "INFO"));
          return builder.build();
        }
      });

    } catch (DataAccessException dae) {
      throw new IjsStorageAccessException(dae);
    }
  }

  @Override
  public void saveInventory(final List<? extends IjsInventoryItem> inserts,
                            final List<? extends IjsInventoryItem> updates)
      throws IjsStorageAccessException {
    try {
      // Inserts run before updates within the same call; CREATION_TIME comes from the database's
      // sqlNow expression and is written only here, never by the update.
      jdbcTemplate.batchUpdate(
          "insert into " + tableSqn + " (INFO, CREATION_TIME, SCHEMA_ID, ITEM_ID, TYPE, USERNAME) " +
              "values (?, " + sqlt.sqlNow() + ", ?, ?, ?, ?)",
          buildInsertUpdateBatchSetter(inserts)
      );

      jdbcTemplate.batchUpdate(
          "update " + tableSqn + " set INFO = ? " +
              "where SCHEMA_ID = ? and ITEM_ID = ? and TYPE = ? and USERNAME = ?",
          buildInsertUpdateBatchSetter(updates)
      );

    } catch (DataAccessException dae) {
      throw new IjsStorageAccessException(dae);
    }
  }

  @Override
  public void deleteInventory(final List<? extends IjsInventoryItemRef> deletes)
      throws IjsStorageAccessException {
    try {
      jdbcTemplate.batchUpdate(
          "delete from " + tableSqn + " where SCHEMA_ID = ? and ITEM_ID = ? and TYPE = ? and USERNAME = ?",
          new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
              // Parameters 1 to 4 follow the same key order as the where clause: schema id, item
              // id, type, username.
              final IjsInventoryItemRef ref = deletes.get(i);
              ps.setString(1, ref.getSchemaItem().getSchemaId());
              ps.setString(2, ref.getSchemaItem().getItemId());
              ps.setString(3, ref.getType());
              ps.setString(4, ref.getOwner().getUsername());
            }

            @Override
            public int getBatchSize() {
              return deletes.size();
            }
          }
      );
    } catch (DataAccessException dae) {
      throw new IjsStorageAccessException(dae);
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(UserInventoryProvider.class.getName());

  private final JdbcTemplate jdbcTemplate;
  private final SimpleSqlTemplates sqlt;
  private final SchemaQualifiedName tableSqn;

  // Appends a where clause with one bound parameter per non-empty constraint field.
  private static PreparedStatementCreator buildPsc(String baseSql, Constraint constraint) {
    Preconditions.checkNotNull(baseSql, "baseSql");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(baseSql), "Empty or null baseSql");
    Preconditions.checkNotNull(constraint, "constraint");
    // sqlBuilder gathers only the conditions, and " and " is added only once a condition already
    // precedes it, so no separator leads the clause.
    StringBuilder sqlBuilder = new StringBuilder();
    ImmutableList.Builder<String> paramsBuilder = ImmutableList.builder();

    // A null or empty constraint field adds no condition and no parameter, so the parameter list
    // stays aligned with the placeholders.
    if (!Strings.isNullOrEmpty(constraint.getSchemaId())) {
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
      sqlBuilder.append("ITEM_ID = ?");
      paramsBuilder.add(constraint.getItemId());
    }
    if (!Strings.isNullOrEmpty(constraint.getContentType())) {
      if (sqlBuilder.length() > 0) {
        sqlBuilder.append(" and ");
      }
      sqlBuilder.append("TYPE = ?");
      paramsBuilder.add(constraint.getContentType());
    }
    if (!Strings.isNullOrEmpty(constraint.getOwner())) {
      if (sqlBuilder.length() > 0) {
        sqlBuilder.append(" and ");
      }
      sqlBuilder.append("USERNAME = ?");
      paramsBuilder.add(constraint.getOwner());
    }
    // With schemaId "S" and owner "u", the result is baseSql + " where SCHEMA_ID = ? and USERNAME
    // = ?" with parameters [S, u]; with no fields set, baseSql runs unfiltered.
    if (sqlBuilder.length() > 0) {
      sqlBuilder.insert(0, " where ");
      sqlBuilder.insert(0, baseSql);
    }
    final String sql = sqlBuilder.length() > 0 ? sqlBuilder.toString() : baseSql;
    return new SimplePsc(sql, paramsBuilder.build());
  }

  private static BatchPreparedStatementSetter buildInsertUpdateBatchSetter(final List<? extends IjsInventoryItem> items) {
    return new BatchPreparedStatementSetter() {
      @Override
      public void setValues(PreparedStatement ps, int i) throws SQLException {
        final IjsInventoryItem item = items.get(i);
        // Null or empty content is stored as a SQL NULL of type CLOB instead of an empty string.
        if (Strings.isNullOrEmpty(item.getContent())) {
          ps.setNull(1, java.sql.Types.CLOB);
        } else {
          ps.setString(1, item.getContent());
        }
        // Positions 2 to 5 bind the key columns in the order both the insert column list and the
        // update where clause expect.
        ps.setString(2, item.getSchemaItem().getSchemaId());
        ps.setString(3, item.getSchemaItem().getItemId());
        ps.setString(4, item.getType());
        ps.setString(5, item.getOwner().getUsername());
      }

      @Override
      public int getBatchSize() {
        return items.size();
      }
    };
  }
}
