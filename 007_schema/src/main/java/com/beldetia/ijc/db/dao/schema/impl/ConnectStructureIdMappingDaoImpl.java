/*
 * Keeps structures in IJC_CONNECT_STRUCTURES, each with an ID, a hash and the structure text as a
 * CLOB. Two PreparedStatementCreator classes, one keyed by hash and one by ID, both build their
 * statement through getSelectPreparedStatement, which takes its SQL from getSqlSelectBase, and
 * both feed the same row mapper. A hash lookup returns every matching row, while an ID lookup
 * returns the first row or null. Inserts take dialect SQL from SqlTemplates and write the CLOB
 * through the platform's LobHandler.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.ijc.db.dao.schema.api.ConnectStructureIdMappingDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectStructureIdMappingDto;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;

public class ConnectStructureIdMappingDaoImpl extends JdbcDaoSupport implements ConnectStructureIdMappingDao {

    private final DatabasePlatformX platform;
    private final LobHandler lobH;

    /**
     * These column names are reused in SQL building, query choice and row reading, so each name is
     * spelled in one place.
     */
    private static final String STRUCTURE_HASH = "STRUCTURE_HASH";
    private static final String ID = "ID";

    public ConnectStructureIdMappingDaoImpl(DatabasePlatform platform) {
        this.platform = (DatabasePlatformX) platform;
        setDataSource(platform.getDataSource());
        this.lobH = platform.getDBInfo().getLobHandler();
    }

    private String structureMappingInsertSql() {
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri(((BaseDataSource)platform.getDataSource()).getUrl()));
        // The table name is passed to the template as its argument.
        return sqlt.getSql("sql-insert-into-ijc-connect-structure-mapping", null, new Object[]{"IJC_CONNECT_STRUCTURES"});
    }

    private class ConnectStructureIdMappingQueryByHash implements PreparedStatementCreator {

        private final String structureHash;

        ConnectStructureIdMappingQueryByHash(String structureHash) {
            this.structureHash = structureHash;
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
            return getSelectPreparedStatement(connection, STRUCTURE_HASH, structureHash);
        }

        protected String getSql() {
            return getSqlSelectBase(STRUCTURE_HASH);
        }

    }

    /**
     * The column name is concatenated into the SQL text, so it must be one of the constants; only
     * the value is bound. For ID this yields SELECT ID, STRUCTURE_HASH, STRUCTURE FROM
     * IJC_CONNECT_STRUCTURES, then a newline and WHERE ID = ?.
     */
    private String getSqlSelectBase(String queriedColumnName) {
        List<String> columns = Arrays.asList(ID, STRUCTURE_HASH, "STRUCTURE");
        String columnList = String.join(", ", columns);
        StringBuilder builder = new StringBuilder("SELECT ");
        builder.append(columnList);
        builder.append(" FROM IJC_CONNECT_STRUCTURES \n");
        builder.append(" WHERE ").append(queriedColumnName).append(" = ?");
        return builder.toString();
    }

    private PreparedStatement getSelectPreparedStatement(Connection connection, String queryColumn, String queryColumnValue) throws SQLException {
        String sql = getSqlSelectBase(queryColumn);
        PreparedStatement ps = connection.prepareStatement(sql);
        // The built SQL has a single placeholder, which this binds to the looked-up value.
        ps.setString(1, queryColumnValue);
        return ps;
    }

    private class ConnectStructureIdMappingQueryById implements PreparedStatementCreator {

        private final String id;

        ConnectStructureIdMappingQueryById(String id) {
            this.id = id;
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
            // Delegates to the shared builder with the ID column, so this query differs from the
            // hash query only in the column it filters on.
            return getSelectPreparedStatement(connection, ID, id);
        }

        protected String getSql() {
            return getSqlSelectBase(ID);
        }

    }

    private class ConnectStructureIdRowMapper extends RowMapperWithOptimizedClob<ConnectStructureIdMappingDto> {

        @Override
        public ConnectStructureIdMappingDto mapRow(ResultSet rs, int i) throws SQLException {
            // STRUCTURE is decoded with the same lobH that addStructure writes with.
            String structure = getClobAsString(rs, "STRUCTURE", lobH);
            String structureHash = rs.getString(STRUCTURE_HASH);
            String id = rs.getString(ID);
            return new ConnectStructureIdMappingDto(id, structure, structureHash);
        }

    }

    @Override
    public void addStructure(ConnectStructureIdMappingDto structureMapping) {
        getJdbcTemplate().execute(structureMappingInsertSql(), new AbstractLobCreatingPreparedStatementCallback(lobH) {
            @Override
            protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException {
                // Values are bound in the order ID, hash, structure, which the insert template's
                // placeholders must follow.
                ps.setString(1, structureMapping.getId());
                ps.setString(2, structureMapping.getStructureHash());
                lobCreator.setClobAsString(ps, 3, structureMapping.getStructure());
            }
        });
    }

    @Override
    public List<ConnectStructureIdMappingDto> getMatchingStructures(String structureHash) {
        PreparedStatementCreator psCreator = new ConnectStructureIdMappingQueryByHash(structureHash);
        RowMapper<ConnectStructureIdMappingDto> rowMapper = new ConnectStructureIdRowMapper();
        // Returns every row sharing the hash, or an empty list; the list form allows several
        // structures to carry the same hash.
        return getJdbcTemplate().query(psCreator, rowMapper);
    }

    @Override
    public ConnectStructureIdMappingDto getStructureById(String id) {
        PreparedStatementCreator psCreator = new ConnectStructureIdMappingQueryById(id);
        RowMapper<ConnectStructureIdMappingDto> rowMapper = new ConnectStructureIdRowMapper();
        List<ConnectStructureIdMappingDto> items = getJdbcTemplate().query(psCreator, rowMapper);
        // Returns null when no row has the ID; otherwise returns the first row.
        if (items.isEmpty()) {
            return null;
        }
        return items.get(0);
    }

}
