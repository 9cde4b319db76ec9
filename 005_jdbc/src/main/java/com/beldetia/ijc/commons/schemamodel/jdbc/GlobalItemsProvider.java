/*
 * Reads and writes schema items in the IJC_SCHEMA table through a JdbcTemplate, and every read
 * leaves out 'Database' rows. Here ITEM_ID is the item's own key and PARENT_ID its parent. No name
 * column is read or written; instead the name is taken from the first matching name element inside
 * ITEM_VALUE on load and spliced back into it on save. buildPsc turns a Constraint into a where
 * clause with parameters, and InsertUpdateBs fills both batch statements, whose placeholders share
 * one order. Each DataAccessException is rethrown as IjsStorageAccessException.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.commons.schemamodel.api.IjsItemRef;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;

final class GlobalItemsProvider implements IjsItemsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(GlobalItemsProvider.class.getName());
    /**
     * The match ignores case and lets '.' span lines. Group 1 is the text between the tags and may
     * not contain '<', '>' or '/', so "<Item><NAME>Orders</NAME></Item>" yields "Orders", while
     * "<name>a/b</name>" does not match at that spot and the search moves on.
     */
    private static final Pattern ITEM_NAME_PATTERN = Pattern.compile("<name>([^<>/]*)</name>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final JdbcTemplate jdbcTemplate;
    private final SimpleSqlTemplates sqlt;
    private final SchemaQualifiedName tableSqn;

    /**
     * Adds "and COL = ?" for each non-empty field in the order schema, item, category, so the
     * parameters follow the placeholders. An item id of "42" alone gives "... where GENERIC_TYPE
     * != 'Database'  and ITEM_ID = ?" with parameters [42]. Here the item id is matched against
     * ITEM_ID.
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
            sqlBuilder.append("ITEM_ID = ?");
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
     * Only the schema part comes from the caller; the table name is fixed.
     */
    public GlobalItemsProvider(JdbcTemplate jdbcTemplate, SimpleSqlTemplates sqlt, String databaseSchema) {
        this.jdbcTemplate = jdbcTemplate;
        this.sqlt = sqlt;
        this.tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_SCHEMA");
    }

    /**
     * The group by returns each SCHEMA_ID once, counting only non-Database rows.
     */
    @Override
    public Iterable<? extends String> loadSchemaIds() throws IjsStorageAccessException {
        try {
            return jdbcTemplate.query("select SCHEMA_ID from " + tableSqn + " where GENERIC_TYPE != 'Database' group by SCHEMA_ID",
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
     * The ref is built from SCHEMA_ID and ITEM_ID, the key pair that deleteItems and the update
     * statement also match on.
     */
    @Override
    public Iterable<? extends IjsItemRef> loadItemRefs(Constraint c) throws IjsStorageAccessException {
        try {
            PreparedStatementCreator psc = buildPsc("select SCHEMA_ID, ITEM_ID from " + tableSqn, c);
            return jdbcTemplate.query(psc, new RowMapper<IjsItemRef>() {
                @Override
                public IjsItemRef mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return IjsItemRef.get(rs.getString("SCHEMA_ID"), rs.getString("ITEM_ID"));
                }
            });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public Iterable<? extends IjsItem> loadItems(Constraint c) throws IjsStorageAccessException {
        try {
            // The select has no name column, and the ITEM_VALUE expression from sqlt.sqlClobData
            // must keep that label, because the mapper reads it back by name.
            PreparedStatementCreator psc = buildPsc("select SCHEMA_ID, ITEM_ID, "
                    + "PARENT_ID, DESCRIPTION, GENERIC_TYPE, "
                    + "ITEM_INDEX, IMPL_TYPE, " + sqlt.sqlClobData("ITEM_VALUE") + " from " + tableSqn, c);
            return jdbcTemplate.query(psc, new OptimizedRowMapper<IjsItem>() {

                @Override
                public IjsItem mapRow(ResultSet rs, int rowNum) throws SQLException {
                    // the name is taken from the content below
                    IjsItem.Builder builder = IjsItem.builder()
                            .identifiedBy(rs.getString("SCHEMA_ID"), rs.getString("ITEM_ID"))
                            .parentItemId(rs.getString("PARENT_ID"))
                            .description(rs.getString("DESCRIPTION"))
                            .category(rs.getString("GENERIC_TYPE"))
                            .position(rs.getInt("ITEM_INDEX"));

                    // The content is handed to the builder as a plain string, whatever its length.
                    String content = getClobAsString(rs, "ITEM_VALUE");
                    String contentType = rs.getString("IMPL_TYPE");
                    builder.content(contentType, content);

                    // Only the first match counts. A missing element or an empty one such as
                    // "<name></name>" gives the name "<unknown>".
                    String name = null;
                    if (!Strings.isNullOrEmpty(content)) {
                        Matcher m = ITEM_NAME_PATTERN.matcher(content);
                        if (m.find() && (m.groupCount() >= 1)) {
                            name = m.group(1);
                        }
                    }
                    if (Strings.isNullOrEmpty(name)) {
                        builder.name("<unknown>");
                    } else {
                        builder.name(name);
                    }

                    return builder.build();
                }
            });
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    /**
     * Each non-empty list runs as one batch, inserts before updates, and only the eight listed
     * columns are written.
     */
    @Override
    public void saveItems(List<? extends IjsItem> inserts, List<? extends IjsItem> updates) throws IjsStorageAccessException {
        try {
            if (!inserts.isEmpty()) {
                jdbcTemplate.batchUpdate("insert into "
                        + tableSqn + " (PARENT_ID, DESCRIPTION, GENERIC_TYPE, ITEM_INDEX, IMPL_TYPE, ITEM_VALUE, SCHEMA_ID, ITEM_ID) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?)",
                        new InsertUpdateBs(inserts));
            }
            if (!updates.isEmpty()) {
                jdbcTemplate.batchUpdate("update " + tableSqn + " set "
                        + "PARENT_ID = ?, DESCRIPTION = ?, GENERIC_TYPE = ?, "
                        + "ITEM_INDEX = ?, IMPL_TYPE = ?, ITEM_VALUE = ? where SCHEMA_ID = ? and ITEM_ID = ?",
                        new InsertUpdateBs(updates));
            }
        } catch (DataAccessException dae) {
            throw new IjsStorageAccessException(dae);
        }
    }

    @Override
    public void deleteItems(final List<? extends IjsItemRef> deletes) throws IjsStorageAccessException {
        try {
            jdbcTemplate.batchUpdate("delete from " + tableSqn + " where SCHEMA_ID = ? and ITEM_ID = ?",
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
     * Parameters 1 to 6 fill the same columns in both statements, and SCHEMA_ID and ITEM_ID come
     * last as 7 and 8, so one setter serves both the insert and the update.
     */
    static final class InsertUpdateBs implements BatchPreparedStatementSetter {
        private final List<? extends IjsItem> items;

        public InsertUpdateBs(List<? extends IjsItem> items) {
            this.items = Preconditions.checkNotNull(items, "items");
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            IjsItem item = items.get(i);
            // With no parent the column gets a typed VARCHAR NULL; otherwise it gets the parent's
            // item id.
            if (item.getParentItemRef() == null) {
                ps.setNull(1, Types.VARCHAR);
            } else {
                ps.setString(1, item.getParentItemRef().getItemId());
            }
            // An empty description is stored as NULL, so "" and null read back alike.
            if (Strings.isNullOrEmpty(item.getDescription())) {
                ps.setNull(2, Types.VARCHAR);
            } else {
                ps.setString(2, item.getDescription());
            }
            ps.setString(3, item.getCategory());
            ps.setInt(4, item.getPosition());

            ps.setString(5, item.getContentType());
            String content = item.getContent();

            // set name
            if (content != null) {
                Matcher m = ITEM_NAME_PATTERN.matcher(content);
                if (m.find() && (m.groupCount() >= 1)) {
                    String name = m.group(1);
                    if ((name != null) && !name.equals(item.getName())) {
                        final int nameStart = m.start(1);
                        final int nameEnd = m.end(1);
                        if ((nameStart != -1) && (nameEnd != -1)) {
                            // For "<item><name>Old</name></item>" and the name "New", group 1
                            // spans 12 to 15, so the result is "<item><name>New</name></item>".
                            // The capacity of content length plus the new name's length is an
                            // upper bound, since the old text is removed.
                            StringBuilder b = new StringBuilder(content.length() + item.getName().length());
                            b.append(content.substring(0, nameStart));
                            b.append(item.getName());
                            b.append(content.substring(nameEnd));
                            content = b.toString();
                        }
                    }
                }
            }
            ps.setString(6, content);
            ps.setString(7, item.getSchemaId());
            ps.setString(8, item.getItemId());
        }

        @Override
        public int getBatchSize() {
            return items.size();
        }
    }
}
