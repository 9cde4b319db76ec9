/*
 * Reads and writes schema items in the IJC_CUSTOM_ITEMS table through a Spring JdbcTemplate, and
 * every read leaves out rows whose GENERIC_TYPE is 'Database'. Filtered queries go through
 * buildPsc, which turns a Constraint into a where clause plus a positional parameter list. Result
 * rows become IjsItemRef or IjsItem values, and DATA content that is long enough is moved into a
 * FileBasedSupplier. Writes run as JDBC batches: saveItems runs the inserts first and then the
 * updates, and both use InsertUpdateBs, whose ten parameters follow the placeholder order of both
 * statements. Each Spring DataAccessException is rethrown as IjsStorageAccessException.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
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
import org.springframework.jdbc.core.RowMapper;

final class CustomItemsProvider implements IjsItemsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(CustomItemsProvider.class.getName());

    private final JdbcTemplate jdbcTemplate;
    private final SimpleSqlTemplates sqlt;
    /**
     * The caller's schema is joined to the fixed table name, and its string form is pasted into
     * every statement this class builds.
     */
    private final SchemaQualifiedName tableSqn;

    /**
     * Adds one "and COL = ?" for each non-empty constraint field, always in the order schema,
     * item, category, so the parameter list lines up with the placeholders. For example, schema
     * "S1" with category "Form" gives "... where GENERIC_TYPE != 'Database'  and SCHEMA_ID = ? and
     * GENERIC_TYPE = ?" with parameters [S1, Form]. A null or empty field adds nothing, so an
     * empty constraint matches every non-Database row. The item id is compared against ID, which
     * is this table's own key.
     */
    private static PreparedStatementCreator buildPsc(String baseSql, Constraint constraint) {
        Preconditions.checkNotNull(baseSql, "baseSql");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(baseSql), "Empty or null baseSql");
        Preconditions.checkNotNull(constraint, "constraint");

        StringBuilder sqlBuilder = new StringBuilder();
        ImmutableList.Builder<String> paramsBuilder = ImmutableList.builder();

        sqlBuilder.append(baseSql);
        sqlBuilder.append(" where GENERIC_TYPE != 'Database' ");

        if (!Strings.isNullOrEmpty(constraint.getSchemaId())) {
            sqlBuilder.append(" and ");
            sqlBuilder.append("SCHEMA_ID = ?");
            paramsBuilder.add(constraint.getSchemaId());
        }
        if (!Strings.isNullOrEmpty(constraint.getItemId())) {
            sqlBuilder.append(" and ");
            sqlBuilder.append("ID = ?");
            paramsBuilder.add(constraint.getItemId());
        }
        if (!Strings.isNullOrEmpty(constraint.getCategory())) {
            sqlBuilder.append(" and ");
            sqlBuilder.append("GENERIC_TYPE = ?");
            paramsBuilder.add(constraint.getCategory());
        }

        return new SimplePsc(sqlBuilder.toString(), paramsBuilder.build());
    }

    /**
     * Only the schema part of the table name comes from the caller; the table name itself is
     * fixed.
     */
    public CustomItemsProvider(JdbcTemplate jdbcTemplate, SimpleSqlTemplates sqlt, String databaseSchema) {
        this.jdbcTemplate = jdbcTemplate;
        this.sqlt = sqlt;
        this.tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_CUSTOM_ITEMS");
    }

    /**
     * The group by returns each SCHEMA_ID once, counting only non-Database rows.
     */
    @Override
    public Iterable<? extends String> loadSchemaIds() throws IjsStorageAccessException {
        try {
            return jdbcTemplate.query(
                    "select SCHEMA_ID from " + tableSqn + " where GENERIC_TYPE != 'Database' group by SCHEMA_ID",
                    new RowMapper<String>() {
                        @Override
                        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return rs.getString("SCHEMA_ID");
                        }
                    });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    /**
     * The ref is built from SCHEMA_ID and ID. In this table ITEM_ID holds the parent's id, as
     * loadItems and InsertUpdateBs show, so it is not used as the key.
     */
    @Override
    public Iterable<? extends IjsItemRef> loadItemRefs(Constraint c) throws IjsStorageAccessException {
        try {
            PreparedStatementCreator psc = buildPsc("select SCHEMA_ID, ID from " + tableSqn, c);
            return jdbcTemplate.query(psc, new RowMapper<IjsItemRef>() {
                @Override
                public IjsItemRef mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return IjsItemRef.get(rs.getString("SCHEMA_ID"), rs.getString("ID"));
                }
            });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public Iterable<? extends IjsItem> loadItems(Constraint c) throws IjsStorageAccessException {
        try {
            // DATA goes through sqlt.sqlClobData, and the mapper reads it back by the label DATA,
            // so the expression returned there has to keep that column label.
            PreparedStatementCreator psc = buildPsc("select SCHEMA_ID, "
                    + "ID, ITEM_ID, "
                    + "NAME, DESCRIPTION, GENERIC_TYPE, "
                    + "ITEM_INDEX, USERNAME, "
                    + "TYPE, " + sqlt.sqlClobData("DATA") + " from " + tableSqn, c);
            return jdbcTemplate.query(psc, new OptimizedRowMapper<IjsItem>() {
                @Override
                public IjsItem mapRow(ResultSet rs, int rowNum) throws SQLException {
                    // ITEM_ID becomes the parent id, which mirrors parameter 1 of InsertUpdateBs.
                    // getInt gives 0 for a SQL NULL ITEM_INDEX.
                    IjsItem.Builder builder = IjsItem.builder()
                            .identifiedBy(rs.getString("SCHEMA_ID"), rs.getString("ID"))
                            .parentItemId(rs.getString("ITEM_ID"))
                            .name(rs.getString("NAME"))
                            .description(rs.getString("DESCRIPTION"))
                            .category(rs.getString("GENERIC_TYPE"))
                            .position(rs.getInt("ITEM_INDEX"))
                            .owner(rs.getString("USERNAME"));

                    String content = getClobAsString(rs, "DATA");
                    Supplier<String> contentSupplier;
                    // large contents are kept on disk
                    if (content == null) {
                        // A null DATA column gives a null supplier, which is still passed along
                        // with the content type.
                        contentSupplier = null;
                    } else if (content.length() < 50000) {
                        contentSupplier = Suppliers.ofInstance(content);
                    } else {
                        try {
                            contentSupplier = new FileBasedSupplier(content);
                        } catch (IOException ex) {
                            // mapRow may only throw SQLException, so the file error is wrapped in
                            // one. JdbcTemplate then translates it into a DataAccessException,
                            // which the catch below rethrows as IjsStorageAccessException.
                            throw new SQLException(ex);
                        }
                    }
                    String contentType = rs.getString("TYPE");
                    builder.content(contentType, contentSupplier);

                    return builder.build();
                }
            });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    /**
     * Each list is sent as one batch, and an empty list skips its statement. Inserts run before
     * updates, so a failing insert batch means the updates are never attempted. New rows get the
     * literal '<unknown>' as creator and changer, the time from sqlt.sqlNow() for both timestamps,
     * and a constant SHARING value. Updates only refresh the LAST_CHANGED columns.
     */
    @Override
    public void saveItems(List<? extends IjsItem> inserts, List<? extends IjsItem> updates) throws IjsStorageAccessException {
        try {
            if (!inserts.isEmpty()) {
                jdbcTemplate.batchUpdate("insert into " + tableSqn + " "
                        + "(ITEM_ID, NAME, DESCRIPTION, GENERIC_TYPE, ITEM_INDEX, TYPE, DATA, USERNAME, "
                        + "CREATED_BY, CREATED_ON, LAST_CHANGED_BY, LAST_CHANGED_ON, SHARING, SCHEMA_ID, ID) "
                        + "values "
                        + "(?, ?, ?, ?, ?, ?, ?, ?, '<unknown>', " + sqlt.sqlNow() + ", '<unknown>', " + sqlt.sqlNow()
                        + ", 99, ?, ?)",
                        new InsertUpdateBs(inserts));
            }
            if (!updates.isEmpty()) {
                jdbcTemplate.batchUpdate("update " + tableSqn + " set "
                        + "ITEM_ID = ?, NAME = ?, DESCRIPTION = ?, GENERIC_TYPE = ?, "
                        + "ITEM_INDEX = ?, TYPE = ?, DATA = ?, USERNAME = ?, "
                        + "LAST_CHANGED_BY = '<unknown>', LAST_CHANGED_ON = " + sqlt.sqlNow() + " where SCHEMA_ID = ? and ID = ?",
                        new InsertUpdateBs(updates));
            }
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    /**
     * Adds one batch entry per ref, matched on SCHEMA_ID and ID; a ref with no matching row
     * deletes nothing.
     */
    @Override
    public void deleteItems(final List<? extends IjsItemRef> deletes) throws IjsStorageAccessException {
        try {
            jdbcTemplate.batchUpdate("delete from " + tableSqn + " where SCHEMA_ID = ? and ID = ?",
                    new BatchPreparedStatementSetter() {

                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            IjsItemRef ref = deletes.get(i);
                            ps.setString(1, ref.getSchemaId());
                            ps.setString(2, ref.getItemId());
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

    @Override
    public boolean detectChanges(Constraint c) throws IjsStorageAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * One setter serves both the insert and the update, because both statements list ITEM_ID
     * through USERNAME as parameters 1 to 8 and put SCHEMA_ID and ID last as 9 and 10.
     */
    static final class InsertUpdateBs implements BatchPreparedStatementSetter {
        private final List<? extends IjsItem> items;

        public InsertUpdateBs(List<? extends IjsItem> items) {
            this.items = Preconditions.checkNotNull(items, "items");
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            IjsItem item = items.get(i);
            // With no parent the column gets a typed VARCHAR NULL; otherwise it gets only the
            // parent's item id.
            if (item.getParentItemRef() == null) {
                ps.setNull(1, Types.VARCHAR);
            } else {
                ps.setString(1, item.getParentItemRef().getItemId());
            }
            ps.setString(2, item.getName());
            // An empty description is stored as NULL, so both "" and null read back as null.
            if (Strings.isNullOrEmpty(item.getDescription())) {
                ps.setNull(3, Types.VARCHAR);
            } else {
                ps.setString(3, item.getDescription());
            }
            ps.setString(4, item.getCategory());
            ps.setInt(5, item.getPosition());
            ps.setString(6, item.getContentType());
            ps.setString(7, item.getContent());
            // The owner is stored by username alone.
            if (item.getOwner() == null) {
                ps.setNull(8, Types.VARCHAR);
            } else {
                ps.setString(8, item.getOwner().getUsername());
            }
            ps.setString(9, item.getSchemaId());
            ps.setString(10, item.getItemId());
        }

        @Override
        public int getBatchSize() {
            return items.size();
        }
    }
}
