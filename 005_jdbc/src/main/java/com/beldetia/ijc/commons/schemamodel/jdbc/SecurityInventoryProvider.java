/*
 * Loads, saves and deletes inventory items stored as rows of the IJC_SECURITY_INFO table, through
 * a Spring JdbcTemplate. An item is keyed by SCHEMA_ID, ITEM_ID and INFO_TYPE, with its content in
 * the INFO_VALUE CLOB, its description in EXTRA_1 and its mime type in EXTRA_2. Loads build a
 * WHERE clause from the optional fields of a Constraint. They read the CLOB through
 * OptimizedRowMapper, using the vendor-specific column list from SimpleSqlTemplates. Spring data
 * access failures are rethrown as IjsStorageAccessException.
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
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;

/**
 * JDBC based <code>IjsInventoryProvider</code> implementation.
 *
 */
final class SecurityInventoryProvider implements IjsInventoryProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityInventoryProvider.class.getName());

    private final JdbcTemplate jdbcTemplate;
    /**
     * Chosen per database vendor, this decides which columns the load query returns for
     * INFO_VALUE.
     */
    private final SimpleSqlTemplates sqlt;
    private final SchemaQualifiedName tableSqn;

    public SecurityInventoryProvider(JdbcTemplate jdbcTemplate, SimpleSqlTemplates sqlt, String databaseSchema) {
        this.jdbcTemplate = jdbcTemplate;
        this.sqlt = sqlt;
        this.tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_SECURITY_INFO");
    }

    @Override
    public Iterable<? extends IjsInventoryItem> loadInventory(Constraint c) throws IjsStorageAccessException {
        // On Oracle, sqlClobData expands INFO_VALUE into INFO_VALUE, INFO_VALUE_STR and
        // INFO_VALUE_LEN, while on the other vendors it is the bare column. getClobAsString checks
        // once per load for the _LEN column and, for a length below 4000, reads the _STR string.
        // When the length is 4000 or more, or there is no _LEN column, it reads INFO_VALUE through
        // a DefaultLobHandler.
        try {
            // create the SQL PreparedStatementCreator
            PreparedStatementCreator psc = buildPsc(
                    "select SCHEMA_ID, ITEM_ID, INFO_TYPE, EXTRA_1, EXTRA_2, "+sqlt.sqlClobData("INFO_VALUE")+" from "+
                    tableSqn, c);
            // execute
            return jdbcTemplate.query(psc, new OptimizedRowMapper<IjsInventoryItem>(){
                @Override
                public IjsInventoryItem mapRow(ResultSet rs, int rowNum) throws SQLException {
                    // type, content, mime type, description
                    IjsInventoryItem.Builder builder = IjsInventoryItem.builder()
                            .identifiedBy(rs.getString("SCHEMA_ID"), rs.getString("ITEM_ID"))
                            .type(rs.getString("INFO_TYPE"))
                            .description(rs.getString("EXTRA_1"))
                            .mimetype(rs.getString("EXTRA_2"))
                            .content(getClobAsString(rs, "INFO_VALUE"));
                    return builder.build();
                }
            });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public void saveInventory(List<? extends IjsInventoryItem> inserts, List<? extends IjsInventoryItem> updates)
            throws IjsStorageAccessException {
        // Inserts run as one batch, then updates as another, and an exception from the insert
        // batch skips the updates. Both statements bind INFO_VALUE, EXTRA_1, SCHEMA_ID, ITEM_ID
        // and INFO_TYPE in that order, so one setter builder serves both. EXTRA_2 is always
        // written as the literal 'text/encrypted' whatever mime type the item carries, and inserts
        // set EXTRA_3 and EXTRA_4 to empty strings.
        try {
            // inserts
            jdbcTemplate.batchUpdate("insert into "+tableSqn+" "+
                    "(INFO_VALUE, EXTRA_1, EXTRA_2, EXTRA_3, EXTRA_4, SCHEMA_ID, ITEM_ID, INFO_TYPE) "+
                    "values (?, ?, 'text/encrypted', '', '', ?, ?, ?)",
                    buildInsertUpdateBatchSetter(inserts));

            // updates
            jdbcTemplate.batchUpdate("update "+tableSqn+" set INFO_VALUE = ?, EXTRA_1 = ?, EXTRA_2 = 'text/encrypted' "+
                    "where SCHEMA_ID = ? and ITEM_ID = ? and INFO_TYPE = ?",
                    buildInsertUpdateBatchSetter(updates));
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public void deleteInventory(final List<? extends IjsInventoryItemRef> deletes)
            throws IjsStorageAccessException {
        try {
            // deletes
            jdbcTemplate.batchUpdate("delete from "+tableSqn+" "+
                    "where SCHEMA_ID = ? and ITEM_ID = ? and INFO_TYPE = ?",
                    new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    // Row i deletes the i-th reference's item, matched on all three key columns,
                    // so only the one content type given by getType is removed.
                    IjsInventoryItemRef ref = deletes.get(i);
                    // SCHEMA_ID, ITEM_ID, INFO_TYPE
                    ps.setString(1, ref.getSchemaItem().getSchemaId());
                    ps.setString(2, ref.getSchemaItem().getItemId());
                    ps.setString(3, ref.getType());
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
     * Adds a condition for each non-null, non-empty constraint field and lists the parameters in
     * the order the conditions are appended. For example, schema id S1, an empty item id and
     * content type T give baseSql plus " where SCHEMA_ID = ? and INFO_TYPE = ?" with parameters
     * [S1, T]. When no field is set, the result is baseSql unchanged.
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
        if (!Strings.isNullOrEmpty(constraint.getItemId())) {
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("ITEM_ID = ?");
            paramsBuilder.add(constraint.getItemId());
        }
        // The constraint's content type filters on INFO_TYPE, the third key column.
        if (!Strings.isNullOrEmpty(constraint.getContentType())) {
            if (sqlBuilder.length() > 0) {
                sqlBuilder.append(" and ");
            }
            sqlBuilder.append("INFO_TYPE = ?");
            paramsBuilder.add(constraint.getContentType());
        }
        if (sqlBuilder.length() > 0) {
            sqlBuilder.insert(0, " where ");
            sqlBuilder.insert(0, baseSql);
        }
        // finalize
        String sql = sqlBuilder.length() > 0 ? sqlBuilder.toString() : baseSql;
        return new SimplePsc(sql, paramsBuilder.build());
    }

    private static BatchPreparedStatementSetter buildInsertUpdateBatchSetter(final List<? extends IjsInventoryItem> items) {
        return new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                IjsInventoryItem item = items.get(i);
                // INFO_VALUE, EXTRA_1, SCHEMA_ID, ITEM_ID, INFO_TYPE
                if (Strings.isNullOrEmpty(item.getContent())) {
                    // Empty content is stored as a typed CLOB NULL rather than an empty string,
                    // and an empty description likewise becomes a VARCHAR NULL below.
                    ps.setNull(1, Types.CLOB);
                } else {
                    ps.setString(1, item.getContent());
                }
                if (Strings.isNullOrEmpty(item.getDescription())) {
                    ps.setNull(2, Types.VARCHAR);
                } else {
                    ps.setString(2, item.getDescription());
                }
                // The key columns come last because the insert column list and the update WHERE
                // clause both place them after INFO_VALUE and EXTRA_1.
                ps.setString(3, item.getSchemaItem().getSchemaId());
                ps.setString(4, item.getSchemaItem().getItemId());
                ps.setString(5, item.getType());
            }

            @Override
            public int getBatchSize() {
                return items.size();
            }
        };
    }
}
