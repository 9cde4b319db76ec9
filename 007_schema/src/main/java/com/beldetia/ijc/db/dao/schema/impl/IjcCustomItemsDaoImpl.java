/*
 * Stores and reads custom items in the IJC_CUSTOM_ITEMS table through Spring JDBC, together with
 * their per-authority sharing rows in IJC_CUSTOM_ITEMS_SHARING. Writes bind DTO fields into fixed
 * or template-built statements, and the item contents go in as a CLOB through the platform's
 * LobHandler. Reads build a SELECT from one shared column list, add a computed SHARING column and,
 * for the LIST generic type, a DATA_SIZE expression, then filter by schema, type and owner or
 * granted authority. PreparedStatementCreator inner classes bind the parameters, and row mappers
 * turn rows into IjcCustomItemsDto values grouped by parent id. Sharing is read and replaced
 * inside read-committed transactions.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StopWatch;

/**
 * The data source is set in the constructor, so getJdbcTemplate is usable from then on; every
 * query and update here goes through that template.
 */
public final class IjcCustomItemsDaoImpl extends JdbcDaoSupport implements IjcCustomItemsDao {

    private static final Logger LOG = Logger.getLogger(IjcCustomItemsDaoImpl.class.getName());
    /**
     * Generic types whose rows carry a DATA_SIZE column; getDataSize reads that column only for
     * these. The set holds only "LIST", and getSizeQuery tests the same literal, so the two must
     * change together or rows will lack the column the mapper expects.
     */
    private static final Set<String> GENERIC_TYPES_WITH_DATA_SIZE = Sets.newHashSet();

    /**
     * The narrower platform type supplies the SQL fragments, transaction manager and data source
     * used by every statement built here.
     */
    private final DatabasePlatformX platform;
    private final LobHandler lobH;

    static {
        GENERIC_TYPES_WITH_DATA_SIZE.add("LIST");
    }

    /**
     * The cast makes construction fail with ClassCastException unless the platform also implements
     * DatabasePlatformX. The LOB handler is taken once here and shared by the insert, the update
     * and the with-data row mapper.
     */
    public IjcCustomItemsDaoImpl(final DatabasePlatform platform) {
        this.platform = (DatabasePlatformX) platform;
        this.setDataSource( platform.getDataSource() );
        this.lobH = platform.getDBInfo().getLobHandler();
    }

    @Override
    public void addCustomItem(final IjcCustomItemsDto newItem) throws DataAccessException {
        // The statement text comes from a per-database template, so the parameter positions below
        // must follow that template's placeholder order rather than the order the fields are set
        // in.
        getJdbcTemplate().execute(
                sqlGenericItemInsert(),
                new AbstractLobCreatingPreparedStatementCallback( lobH ) {
                    @Override
                    protected void setValues(PreparedStatement ps, LobCreator lobCreator)
                            throws SQLException {

                        // Schema id and parent id are each bound twice, at positions 5 and 2 and
                        // at 6 and 3, because the template uses each value in two places.
                        ps.setString(4, newItem.getId());
                        ps.setString(5, newItem.getSchemaId());
                        ps.setString(2, newItem.getSchemaId());
                        ps.setString(6, newItem.getParentId());
                        ps.setString(3, newItem.getParentId());
                        ps.setString(7, newItem.getGenericType());
                        ps.setString(8, newItem.getImplType());
                        ps.setString(9, newItem.getOwnerName());
                        // Optional fields are bound as typed NULLs when absent, so the driver gets
                        // a SQL type even without a value; name and description go in as VARCHAR,
                        // index as INTEGER.
                        if( newItem.getName().isPresent() ) {
                            ps.setString( 10, newItem.getName().get() );
                        }
                        else {
                            ps.setNull(10, Types.VARCHAR);
                        }
                        if( newItem.getIndex().isPresent() ) {
                            ps.setInt(1, newItem.getIndex().get() );
                        }
                        else {
                            ps.setNull(1, Types.INTEGER );
                        }
                        // The creating user is bound at both 11 and 12, so a fresh item starts
                        // with the same value in its created-by and last-changed-by slots.
                        ps.setString(11, newItem.getCreatedBy() );
                        ps.setString(12, newItem.getCreatedBy() );

                        // Contents are written through the LobCreator so that large text works on
                        // databases that need special CLOB handling; an absent value becomes a
                        // CLOB-typed NULL.
                        if( newItem.getContents().isPresent() ) {
                            lobCreator.setClobAsString( ps, 13, newItem.getContents().get() );
                        }
                        else {
                            ps.setNull(13, Types.CLOB);
                        }

                        if( newItem.getDescription().isPresent() ) {
                            ps.setString(14, newItem.getDescription().get());
                        }
                        else {
                            ps.setNull(14, Types.VARCHAR);
                        }
                    }
                }
        );
    }

    /**
     * Removes the single row matching both schema and item id; when nothing matches, the row count
     * from update is ignored and no error is raised.
     */
    @Override
    public void deleteCustomItem(final String schemaId, final String itemId) {
        // This assert is checked only when the JVM runs with assertions enabled; schemaId itself
        // is not checked at all.
        assert itemId != null : "itemID cannot be null";
        final String delStmt = sqlGenericItemDelete();

        getJdbcTemplate().update(delStmt, schemaId, itemId );
    }

    /**
     * Overwrites the editable columns of one item and stamps it with the given user and the
     * current time; the item is located by the DTO's schema id and id.
     */
    @Override
    public void updateCustomItem( final String changedByUsername, IjcCustomItemsDto dto ) {
        final String stmt = sqlGenericItemUpdate();

        // Parameter positions for the update statement in sqlGenericItemUpdate, in the order its
        // SET list and WHERE clause use them: seven SET values, then schema id and item id.
        final int itemNameI = 1;
        final int indexI = 2;
        final int changedByI = 3;
        final int changedOnI = 4;
        final int dataI = 5;
        final int descriptionI = 6;
        final int ownerI = 7;
        final int schemaIdI = 8;
        final int itemIdI = 9;
        getJdbcTemplate().execute(stmt, new AbstractLobCreatingPreparedStatementCallback(lobH) {

            @Override
            protected void setValues(final PreparedStatement ps, final LobCreator lobCreator)
                    throws SQLException {
                // The name must be present: get() on an absent Optional throws before the
                // statement runs.
                ps.setString( itemNameI, dto.getName().get() );

                if( dto.getIndex().isPresent() ) {
                    ps.setInt( indexI, dto.getIndex().get() );
                }
                else {
                    ps.setNull( indexI, Types.SMALLINT );
                }
                ps.setString( changedByI, changedByUsername );
                // The change time is taken from the JVM clock when parameters are bound, not from
                // the database clock that the insert template is handed through sqlNow.
                ps.setTimestamp(changedOnI, new Timestamp(new Date().getTime()));
                // Contents are always written; when the DTO has none, orNull passes null to the
                // LobCreator, so DATA is replaced rather than left as it was.
                lobCreator.setClobAsString( ps, dataI, dto.getContents().orNull() );
                if( dto.getDescription().isPresent() ) {
                    ps.setString( descriptionI, dto.getDescription().get() );
                }
                else {
                    ps.setNull( descriptionI, Types.VARCHAR );
                }
                // The owner column USERNAME is rewritten too, so this update can also move an item
                // to another owner or, with a null owner name, clear it.
                ps.setString( ownerI, dto.getOwnerName() );
                ps.setString( schemaIdI, dto.getSchemaId() );
                ps.setString( itemIdI, dto.getId() );
            }
        });
    }

    /**
     * The database kind is found from the JDBC URL of the data source, which therefore has to be a
     * BaseDataSource. The table name and the platform's current-time expression are each passed
     * twice, together with the number 99, as arguments for the named template.
     */
    private String sqlGenericItemInsert() {
        final SqlTemplates sqlt = SqlTemplates.get( DbHandle.forUri(((BaseDataSource)platform.getDataSource()).getUrl()) );
        return sqlt.getSql("sql-insert-into-ijc-custom-items", null,
                "IJC_CUSTOM_ITEMS",
                "IJC_CUSTOM_ITEMS",
                platform.sqlNow(),
                platform.sqlNow(),
                99);
    }

    private String sqlGenericItemDelete() {
        final String sql = "DELETE FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ? AND ID = ?";
        return sql;
    }

    /**
     * Both WHERE parameters are required to pick one row, since item ids are matched only within a
     * schema.
     */
    private String sqlGenericItemUpdate() {
        final String sql = "UPDATE IJC_CUSTOM_ITEMS SET NAME=?, ITEM_INDEX=?, LAST_CHANGED_BY=?, LAST_CHANGED_ON=?, DATA=?, DESCRIPTION=?, USERNAME=? "
                + "WHERE SCHEMA_ID = ? AND ID = ?";
        return sql;
    }

    /**
     * Returns sql string that fetch from IJC_CUSTOM_ITEMS table.
     *
     * @param numAuthorities number of authorities
     * @return sql string that fetch from IJC_CUSTOM_ITEMS table.
     */
    private String sqlSelectFromIjcCustomItemsByUser(final int numAuthorities, final String sizeQuery) {
        // Selecting with the DATA column is the only difference from
        // sqlSelectFromIjcCustomItemsNoData; both share one WHERE clause, so
        // CustomItemsNoDataQuery binds parameters for either form.
        return sqlSelectFromIjcCustomItems(numAuthorities, true, sizeQuery );
    }

    /**
     * Fetches one item by key with its data column and no owner or sharing filter;
     * getFullCustomItem binds schema id, generic type and id at positions 1 to 3.
     */
    private String sqlSelectFromIjcCustomItemsById(final String sizeQuery) {
        StringBuilder builder = sqlSelectAllFromIjcCustomItems(true,sizeQuery);
        builder.append(" WHERE SCHEMA_ID = ? AND GENERIC_TYPE = ? AND ID = ?");
        return builder.toString();
    }

    private String sqlSelectFromIjcCustomItemsNoData(final int numAuthorities, final String sizeQuery) {
        return sqlSelectFromIjcCustomItems(numAuthorities, false, sizeQuery );
    }

    /**
     * Column order is fixed: the fourteen base columns, then the optional size expression, then
     * the optional data column. Mappers read columns by label, so the size expression must be
     * labelled DATA_SIZE and the platform's data column must come back as DATA.
     */
    private StringBuilder sqlSelectAllFromIjcCustomItems(final boolean withDataColumn, final String sizeQuery) {
        final ArrayList<String> columns = Lists.newArrayList(
                "ID",
                "SCHEMA_ID",
                "ITEM_ID",
                "USERNAME",
                "NAME",
                "DESCRIPTION",
                "ITEM_INDEX",
                "GENERIC_TYPE",
                "TYPE",
                "CREATED_BY",
                "LAST_CHANGED_BY",
                "CREATED_ON",
                "LAST_CHANGED_ON",
                sqlSharingColumn()
        );
        // A null sizeQuery means the generic type has no size column, as getSizeQuery returns for
        // anything but LIST.
        if( sizeQuery != null ) {
            columns.add( sizeQuery );
        }
        if( withDataColumn ) {
            columns.add( platform.sqlDataColumn() );
        }
        final String columnList = Joiner.on( ", " ).join( columns );
        final StringBuilder builder = new StringBuilder( "SELECT " );
        builder.append( columnList );
        builder.append( " FROM IJC_CUSTOM_ITEMS \n" );
        return builder;
    }

    /**
     * Builds the owner-and-sharing filtered select. The %s marker is filled in by String.format at
     * the end with either an empty string or an OR EXISTS clause on the sharing table, depending
     * on how many authorities the caller holds.
     */
    private String sqlSelectFromIjcCustomItems(final int numAuthorities, final boolean withDataColumn, final String sizeQuery) {
        final StringBuilder builder = sqlSelectAllFromIjcCustomItems( withDataColumn, sizeQuery );
        builder.append(" WHERE SCHEMA_ID = ? ");
        builder.append("     AND GENERIC_TYPE = ? ");
        // A row is visible when it has no owner, belongs to the requesting user, or, once
        // authorities are given, is shared with one of them at the requested privilege.
        builder.append("     AND (USERNAME IS NULL OR USERNAME = ?");
        builder.append("           %s");
        builder.append("         )");
        // Rows come back sorted by owner and then index; queryForCustomItems keeps that order
        // inside each parent's list.
        builder.append(" ORDER BY USERNAME, ITEM_INDEX");
        String rolesClause = "";
        // With two authorities the clause adds one PRIV placeholder and the placeholders from
        // getInClause(2), giving parameters schema, type, owner, privilege and two authorities at
        // positions 1 to 6. With zero authorities nothing is added and only positions 1 to 3
        // exist, which matches how CustomItemsNoDataQuery binds.
        if( numAuthorities > 0 ) {
            final String qMarks = platform.getInClause(numAuthorities);
            rolesClause = String.format("OR EXISTS (" +
                    "                 SELECT 1 FROM IJC_CUSTOM_ITEMS_SHARING " +
                    "                     WHERE SCHEMA_ID = IJC_CUSTOM_ITEMS.SCHEMA_ID " +
                    "                         AND CUSTOM_ITEM_ID = IJC_CUSTOM_ITEMS.ID " +
                    "                         AND PRIV = ? " +
                    "                         AND AUTHORITY %s)", qMarks );
        }
        // The whole built statement passes through String.format, so any other percent sign in the
        // columns or size expression would be taken as a format marker.
        return String.format( builder.toString(), rolesClause);
    }

    /**
     * Same columns and ordering as the filtered select but with only the schema and type
     * conditions, so every owner's items are returned.
     */
    private String sqlSelectFromIjcCustomItemsAllUsers(final boolean withDataColumn, final String sizeQuery) {
        final StringBuilder builder = sqlSelectAllFromIjcCustomItems( withDataColumn, sizeQuery );
        builder.append(" WHERE SCHEMA_ID = ? ");
        builder.append("     AND GENERIC_TYPE = ? ");
        builder.append(" ORDER BY USERNAME, ITEM_INDEX");
        return builder.toString();
    }

    /**
     * Computes each row's sharing level inside the query. READ is tested before COPY, so an item
     * with both grants maps to SHARED, one with only COPY grants maps to PRIVATE, and one with no
     * sharing rows maps to PRIVATE_AND_HIDDEN; mappers read the code as an int.
     */
    private static String sqlSharingColumn() {
        return "" +
                "(CASE " +
                " WHEN " +existsGrantedSharingPrivilegeClause(SharingPrivilege.READ)+
                "    THEN " +DFSharing.SHARED.getCode() +
                " WHEN " +existsGrantedSharingPrivilegeClause(SharingPrivilege.COPY)+
                "    THEN " +DFSharing.PRIVATE.getCode() +
                " ELSE " +DFSharing.PRIVATE_AND_HIDDEN.getCode() +
                " END) AS SHARING\n";
    }

    /**
     * The privilege name is spliced into the SQL as a quoted literal rather than bound, which
     * keeps sqlSharingColumn free of parameters so placeholder positions in the WHERE clause stay
     * the same.
     */
    private static String existsGrantedSharingPrivilegeClause(final SharingPrivilege priv) {
        return "EXISTS (SELECT 1 FROM IJC_CUSTOM_ITEMS_SHARING " +
                " WHERE SCHEMA_ID = IJC_CUSTOM_ITEMS.SCHEMA_ID " +
                "     AND CUSTOM_ITEM_ID = IJC_CUSTOM_ITEMS.ID " +
                "     AND PRIV = '"+priv.name()+"')";
    }

    /**
     * Uses psCreator and rowMapper to execute query and returns the results in a map.
     *
     * @param psCreator a prepared statement creator
     * @param rowMapper row mapper for custom items
     * @return parent id ->
     *           List of custom items that has the specified parent id like
     *           keywords
     *         map like list of items
     */
    private Map<String, List<IjcCustomItemsDto>> queryForCustomItems(
            final PreparedStatementCreator psCreator,
            final RowMapper<IjcCustomItemsDto> rowMapper) {
        // The stopwatch times the query and the grouping separately; both timings are logged at
        // FINE with the creator's toString as the label.
        final StopWatch clock = new StopWatch("Querying for " + psCreator);
        clock.start("Querying");
        List<IjcCustomItemsDto> items = getJdbcTemplate().query(psCreator, rowMapper);
        clock.stop();

        clock.start("Processing");
        // Groups rows by parent id. A new list is created the first time a parent appears, so a
        // parent never maps to an empty list and an empty result gives an empty map. A null parent
        // id becomes a null key, which HashMap allows.
        final Map<String, List<IjcCustomItemsDto>> itemsByParent = new HashMap<String, List<IjcCustomItemsDto>>();
        for( IjcCustomItemsDto item: items ) {
            List<IjcCustomItemsDto> data = itemsByParent.get(item.getParentId());
            if( data == null ) {
                data = new ArrayList<IjcCustomItemsDto>();
                itemsByParent.put(item.getParentId(), data);
            }
            data.add( item );
        }
        clock.stop();
        LOG.log(Level.FINE, "Reading {0} took:\n{1}", new Object[] {psCreator, clock.prettyPrint()});
        return itemsByParent;
    }

    /**
     * The with-data query and the with-data mapper must be used together, because that mapper
     * reads the DATA column that only the with-data select includes.
     */
    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItems(
            final String schemaId, final String ownerName, final String genericType,
            final List<? extends GrantedAuthority> auths,
            final SharingPrivilege sharedFor) {

        return queryForCustomItems(
                new CustomItemsWithDataQuery(schemaId, auths, genericType, ownerName, sharedFor),
                new CustomItemWithDataRowMapper( schemaId ));
    }

    /**
     * Same filtering as getCustomItems but without the DATA column; each DTO is built with null
     * contents and carries only metadata, sharing and, for LIST items, the size.
     */
    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItemsNoData(
            final String schemaId, final String ownerName, final String genericType,
            final List<? extends GrantedAuthority> auths,
            final SharingPrivilege sharedFor) {

        return queryForCustomItems(
                new CustomItemsNoDataQuery(schemaId, auths, genericType, ownerName, sharedFor),
                new CustomItemWithoutDataRowMapper( schemaId ));
    }

    @Override
    public Map<String, List<IjcCustomItemsDto>> getCustomItemsForAllUsers(
            final String schemaId,
            final String genericType,
            final boolean withData) {
        final PreparedStatementCreator psCreator = new CustomItemsForAllUsers(schemaId, genericType, withData);
        // The mapper is picked to match the select: reading DATA from a query built without it
        // would fail on the missing column.
        final RowMapper<IjcCustomItemsDto> rowMapper =
            withData
                ? new CustomItemWithDataRowMapper(schemaId)
                : new CustomItemWithoutDataRowMapper(schemaId);

        return queryForCustomItems( psCreator, rowMapper );
    }

    /**
     * Looks up one item by schema, generic type and id and returns it with contents, or null when
     * no row matches.
     */
    @Override
    public IjcCustomItemsDto getFullCustomItem( final UserItemInfo incompleteItem ) {
        LOG.log(Level.FINER, "Reading full custom item");
        // All three key values are required; checkNotNull throws NullPointerException with the
        // given message before any SQL is built.
        final String schemaId = Preconditions.checkNotNull(incompleteItem.getSchemaId(), "Expected schema id");
        final String genericType = Preconditions.checkNotNull(incompleteItem.getGenericType(), "Expected generic type");
        final String id = Preconditions.checkNotNull(incompleteItem.getId(), "Expected item id");
        final StopWatch clock = new StopWatch(MessageFormat.format("Reading {0}", genericType));
        clock.start(MessageFormat.format("reading {0} from db", genericType));
        // For a LIST item the size expression is added, so the returned DTO carries its DATA_SIZE
        // as well.
        final String sql = sqlSelectFromIjcCustomItemsById( getSizeQuery(genericType));
        final List<IjcCustomItemsDto> items = getJdbcTemplate().query(
                new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                        final PreparedStatement ps = con.prepareStatement( sql );
                        ps.setString( 1, schemaId );
                        ps.setString( 2, genericType );
                        ps.setString( 3, id );
                        return ps;
                    }
                }, new CustomItemWithDataRowMapper( incompleteItem.getSchemaId() ) );
        clock.stop();
        clock.start(MessageFormat.format("preparing {0} data", genericType));
        try {
            // If several rows matched, only the first is returned. The finally block stops the
            // second timing phase and logs both phases on every return.
            return items.isEmpty() ? null : items.get( 0 );
        }
        finally {
            clock.stop();
            LOG.log(Level.FINE, "Reading {0} took:\n{1}", new Object[] {genericType, clock.prettyPrint()});
        }
    }

    /**
     * Looks up the per-database size expression only for LIST items, from the same URL-selected
     * template set as the insert; every other type gets null, so no size column is selected.
     */
    private String getSizeQuery(final String genericType) {

        final SqlTemplates sqlt = SqlTemplates.get( DbHandle.forUri( ((BaseDataSource)platform.getDataSource()).getUrl() ) );
        
        if( genericType.equals( "LIST" ) ) {
            return sqlt.getSql("sql-get-extra-arg", null, "xAttr-list-size", "DATA_SIZE");
        } else {
            return null;
        }
    }

    /**
     * Turns the sharing rows of one item into a DFSharing: each row adds its authority and
     * privilege as one grant, and no rows give a DFSharing with an empty list.
     */
    private final static ResultSetExtractor<DFSharing> SHARING_EXTRACTOR = new ResultSetExtractor<DFSharing>() {

        @Override
        public DFSharing extractData(final ResultSet rs) throws SQLException, DataAccessException {
            final List<GrantedSharingPrivilege> privileges = Lists.newArrayList();

            while (rs.next()) {
                final String authority = rs.getString("authority");
                final String priv = rs.getString("priv");
                final SimpleGrantedAuthority role = new SimpleGrantedAuthority(authority);
                // The stored name must match a SharingPrivilege constant; setSharing writes these
                // names with name(), so values it stored read back the same way.
                final SharingPrivilege privilege = SharingPrivilege.valueOf(priv);
                privileges.add(new GrantedSharingPrivilege(role, privilege));
            }
            return new DFSharing(privileges);
        }
    };

    /**
     * Runs the read in a read-committed transaction, so it sees only committed sharing rows and
     * not a replacement that setSharing has not yet finished.
     */
    @Override
    public DFSharing getSharing(final String schemaId, final String itemId) {
        Preconditions.checkNotNull( itemId, "itemId" );
        final TransactionTemplate tt = new TransactionTemplate( platform.getTransactionManager() );
        tt.setIsolationLevel( TransactionDefinition.ISOLATION_READ_COMMITTED );

        return tt.execute(new TransactionCallback<DFSharing>() {
            @Override
            public DFSharing doInTransaction(TransactionStatus ts) {
                return getJdbcTemplate().query(new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(final Connection con) throws SQLException {
                        final PreparedStatement stmt = con.prepareStatement(platform.sqlQueryForCustomItemSharing());
                        stmt.setString(1, schemaId);
                        stmt.setString(2, itemId);
                        return stmt;
                    }
                }, SHARING_EXTRACTOR);
            }
        });
    }

    /**
     * Adds the item contents to what the base mapper builds; it needs a select that includes the
     * DATA column.
     */
    private final class CustomItemWithDataRowMapper extends CustomItemWithoutDataRowMapper {
        private CustomItemWithDataRowMapper(final String schemaId) {
            super(schemaId);
        }

        @Override
        public IjcCustomItemsDto mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            final IjcCustomItemsDto item = super.mapRow(resultSet, rowNum);
            // The CLOB is read through the inherited helper with the same LobHandler used for
            // writing, and withContents is given the result.
            String data = getClobAsString(resultSet, "DATA", lobH);

            return item.withContents( data );
        }
    }

    /**
     * Builds an item from the shared column list without touching DATA, so it works for both query
     * forms; contents are always left null here.
     */
    private class CustomItemWithoutDataRowMapper
            extends RowMapperWithOptimizedClob<IjcCustomItemsDto> {

        private final String schemaId;

        private CustomItemWithoutDataRowMapper(final String schemaId) {
            this.schemaId = schemaId;
        }

        /**
         * Size is -1 for generic types without a size column. For LIST a missing column or null
         * value logs SEVERE and gives 0, an empty string gives 0, "42" gives 42, and non-numeric
         * text logs SEVERE and leaves -1.
         */
        private int getDataSize(final ResultSet rs, final String genericType) {
            int size = -1;
            if( GENERIC_TYPES_WITH_DATA_SIZE.contains( genericType ) ) {
                String strSize = null;
                try {
                    strSize = rs.getString( "DATA_SIZE" );
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, MessageFormat.format("Custom item with generic type {0} should contain DATA_SIZE", genericType), ex);
                }
                if( strSize == null ) {
                    LOG.log(Level.SEVERE, MessageFormat.format("Custom item with generic type {0} should contain not null DATA_SIZE", genericType));
                    size = 0;
                }
                else {
                    try {
                        size = strSize.isEmpty() ? 0 : Integer.parseInt( strSize );
                    } catch (NumberFormatException ex) {
                        LOG.log(Level.SEVERE, MessageFormat.format("DATA_SIZE should be integer, it was ''{0}''", strSize), ex);
                    }
                }
            }
            return size;
        }

        @Override
        public IjcCustomItemsDto mapRow(ResultSet resultSet, int rowNum)
                throws SQLException {
            // Every row must belong to the schema the mapper was created for; a mismatch throws
            // IllegalStateException and aborts the whole query.
            Preconditions.checkState( schemaId.equals( resultSet.getString("SCHEMA_ID")) );
            final String parentId = resultSet.getString("ITEM_ID");
            final String uuid = resultSet.getString("ID");
            final String itemName = resultSet.getString("NAME");
            final String description = resultSet.getString("DESCRIPTION");
            final String implType = resultSet.getString("TYPE");
            final int sharing = resultSet.getInt("SHARING");
            final String ownerName = resultSet.getString("USERNAME");
            // getObject is checked first because getInt returns 0 for SQL NULL, which would turn
            // an unindexed item into index 0.
            final Integer index = resultSet.getObject("ITEM_INDEX") == null ?  null : resultSet.getInt("ITEM_INDEX");
            final String genericType = resultSet.getString("GENERIC_TYPE");
            final int size = getDataSize( resultSet, genericType );
            final String createdBy = resultSet.getString("CREATED_BY");
            final String changedBy = resultSet.getString("LAST_CHANGED_BY");
            // Each timestamp is copied into a plain java.util.Date, dropping the Timestamp
            // subclass; NULL columns stay null.
            Date date = resultSet.getTimestamp("CREATED_ON");
            final java.util.Date createdOn = date == null ? null : new java.util.Date( date.getTime() );
            date = resultSet.getTimestamp("LAST_CHANGED_ON");
            final java.util.Date changedOn = date == null ? null : new java.util.Date( date.getTime() );

            return new IjcCustomItemsDto(
                    schemaId, parentId, uuid,
                    itemName, description, genericType,
                    implType, size, null, index, sharing,
                    ownerName, createdBy, changedBy, createdOn, changedOn);
        }
    }

    /**
     * Replaces all sharing grants of one item: the old rows are deleted and the new ones inserted
     * in one read-committed transaction, so other readers see either the old set or the new one.
     */
    @Override
    public void setSharing(final String schemaId, final String itemId, final DFSharing newValue) {
        Preconditions.checkNotNull( schemaId, "schemaId" );
        Preconditions.checkNotNull( itemId, "itemId" );
        Preconditions.checkNotNull( newValue, "newValue" );
        // The grants are copied before the transaction starts, so the batch size and the values
        // bound for each index come from one fixed list.
        final List<GrantedSharingPrivilege> newPrivileges = ImmutableList.copyOf( newValue.getPrivileges() );
        final TransactionTemplate tt = new TransactionTemplate( platform.getTransactionManager() );
        tt.setIsolationLevel( TransactionDefinition.ISOLATION_READ_COMMITTED );

        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(final TransactionStatus ts) {
                // Deleting first means an empty DFSharing leaves the item with no grants; the
                // batch then runs with size zero.
                getJdbcTemplate().update( platform.sqlDeleteSharing(), schemaId, itemId );
                getJdbcTemplate().batchUpdate( platform.sqlInsertSharing(), new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        ps.setString(1, schemaId);
                        ps.setString(2, itemId);
                        // Authority and privilege name fill positions 3 and 4 after schema and
                        // item id; getSharing reads them back through the same name format.
                        ps.setString(3, newPrivileges.get(i).getRole().getAuthority());
                        ps.setString(4, newPrivileges.get(i).getPrivilege().name());
                    }

                    @Override
                    public int getBatchSize() {
                        return newPrivileges.size();
                    }
                });
            }
        });
    }

    /**
     * Binds the owner and sharing filtered select. Positions 1 to 3 are schema, type and owner;
     * position 4 and the authority positions exist only when auths is non-empty, matching the
     * clause that sqlSelectFromIjcCustomItems adds.
     */
    private class CustomItemsNoDataQuery implements PreparedStatementCreator {

        private final String schemaId;
        protected final List<? extends GrantedAuthority> auths;
        protected final String genericType;
        private final String ownerName;
        private final SharingPrivilege sharedFor;

        private CustomItemsNoDataQuery(String schemaId, List<? extends GrantedAuthority> auths, String genericType, String ownerName, SharingPrivilege sharedFor) {
            this.schemaId = schemaId;
            this.auths = auths;
            this.genericType = genericType;
            this.ownerName = ownerName;
            this.sharedFor = sharedFor;
        }

        @Override
        public PreparedStatement createPreparedStatement(final Connection con) throws SQLException {
            final String sql = getSql();
            final PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, schemaId);
            ps.setString(2, genericType);
            ps.setString(3, ownerName);

            // The privilege is bound only alongside at least one authority, since the statement
            // has no such placeholder otherwise; sharedFor is not read when auths is empty.
            if( !auths.isEmpty() ) {
                ps.setString( 4, sharedFor.name() );
            }
            // Authorities fill positions 5 onward in list order, so three authorities use
            // positions 5, 6 and 7.
            for (int i=0;i<auths.size();i++) {
                ps.setString( 5+i, auths.get(i).getAuthority() );
            }
            // A larger fetch size cuts round trips when a type has many items; the hint is applied
            // to each statement this creator makes.
            ps.setFetchSize(1000);
            return ps;
        }

        /**
         * The SQL is rebuilt on every call from the authority count, because the number of IN
         * placeholders depends on it; subclasses swap only this step.
         */
        protected String getSql() {
            return sqlSelectFromIjcCustomItemsNoData(auths.size(), getSizeQuery(genericType));
        }

        @Override
        public String toString() {
            return genericType + "s without data column";
        }
    }

    /**
     * Uses the parent's binding unchanged and only selects the DATA column as well, since both SQL
     * forms share the same WHERE clause.
     */
    private class CustomItemsWithDataQuery extends CustomItemsNoDataQuery {

        public CustomItemsWithDataQuery(String schemaId, List<? extends GrantedAuthority> auths, String genericType, String ownerName, SharingPrivilege sharedFor) {
            super(schemaId, auths, genericType, ownerName, sharedFor);
        }

        @Override
        protected String getSql() {
            return sqlSelectFromIjcCustomItemsByUser(auths.size(), getSizeQuery(genericType));
        }

        @Override
        public String toString() {
            return genericType + "s with all data";
        }
    }

    /**
     * Selects a type's items for every owner, binding only schema and type, with or without the
     * DATA column according to withData.
     */
    private final class CustomItemsForAllUsers implements PreparedStatementCreator {

        private final String schemaId;
        private final String genericType;
        private final boolean withData;

        private CustomItemsForAllUsers(String schemaId, String genericType, boolean withData) {
            this.schemaId = schemaId;
            this.genericType = genericType;
            this.withData = withData;
        }

        @Override
        public PreparedStatement createPreparedStatement(final Connection con) throws SQLException {
            // The size expression is included here just as in the filtered queries, so LIST items
            // from all owners also carry DATA_SIZE.
            final String sql = sqlSelectFromIjcCustomItemsAllUsers( withData, getSizeQuery(genericType) );
            final PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, schemaId);
            ps.setString(2, genericType);
            ps.setFetchSize(1000);
            return ps;
        }

        @Override
        public String toString() {
            return genericType + "s with all data";
        }
    }

}
