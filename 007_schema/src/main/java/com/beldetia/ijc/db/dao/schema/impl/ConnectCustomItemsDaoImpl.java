/*
 * Stores per-user custom items in IJC_CONNECT_ITEMS, each with an ID, an owning username, a type
 * and a CLOB of data. Inserts and updates take SQL from SqlTemplates for the data source's
 * database and pass the table name as a template argument. Both write the CLOB through the
 * platform's LobHandler. Reads select by username and type and decode the CLOB with the same
 * handler.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.ijc.db.dao.schema.api.ConnectCustomItemDto;
import com.beldetia.ijc.db.dao.schema.api.ConnectCustomItemsDao;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;

public class ConnectCustomItemsDaoImpl extends JdbcDaoSupport implements ConnectCustomItemsDao {

    private final DatabasePlatformX platform;
    private final LobHandler lobH;

    public ConnectCustomItemsDaoImpl(DatabasePlatform platform) {
        this.platform = (DatabasePlatformX) platform;
        setDataSource(platform.getDataSource());
        // Both write callbacks and the row mapper share this handler, so CLOBs are written and
        // read the same way for this database.
        this.lobH = platform.getDBInfo().getLobHandler();
    }

    @Override
    public void addCustomItem(ConnectCustomItemDto dto) {
        // Spring's callback creates a LobCreator from lobH, calls setValues, executes the
        // statement and then closes the LobCreator. Parameters are bound in the order ID,
        // username, type, data.
        getJdbcTemplate().execute(customItemInsertSql(), new AbstractLobCreatingPreparedStatementCallback(lobH) {
            @Override
            protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException {
                ps.setString(1, dto.getId());
                ps.setString(2, dto.getUsername());
                ps.setString(3, dto.getType());
                lobCreator.setClobAsString(ps, 4, dto.getData());
            }
        });
    }

    @Override
    public void updateCustomItem(ConnectCustomItemDto dto) {
        getJdbcTemplate().execute(sqlCustomItemUpdate(), new AbstractLobCreatingPreparedStatementCallback(lobH) {
            @Override
            protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException {
                // The indexes, not the call order, decide the binding: data fills the first
                // placeholder and the ID, the row key, fills the second.
                ps.setString(2, dto.getId());
                lobCreator.setClobAsString(ps, 1, dto.getData());
            }
        });
    }

    private String sqlCustomItemUpdate() {
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri(((BaseDataSource) platform.getDataSource()).getUrl()));
        // The null and array arguments pass the table name into the template, and the insert below
        // does the same.
        return sqlt.getSql("sql-update-ijc-connect-custom-items-by-id", null, new Object[]{"IJC_CONNECT_ITEMS"});
    }
    
    private String customItemInsertSql() {
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri(((BaseDataSource)platform.getDataSource()).getUrl()));
        return sqlt.getSql("sql-insert-into-ijc-connect-custom-items", null, new Object[]{"IJC_CONNECT_ITEMS"});
    }

    @Override
    public ConnectCustomItemDto getCustomItem(String ownerName, String type) {
        PreparedStatementCreator psCreator = new ConnectCustomItemsQuery(ownerName, type);
        RowMapper<ConnectCustomItemDto> rowMapper = new ConnectCustomItemsRowMapper();
        List<ConnectCustomItemDto> results = getJdbcTemplate().query(psCreator, rowMapper);
        // Returns null when no row matches. If several rows share the username and type, the first
        // row the database returns wins, as the query has no ORDER BY.
        return results.isEmpty() ? null : results.get(0);
    }

    private class ConnectCustomItemsQuery implements PreparedStatementCreator {

        private final String ownerName;
        private final String type;

        ConnectCustomItemsQuery(String ownerName, String type) {
            this.ownerName = ownerName;
            this.type = type;
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
            String sql = getSql();
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, ownerName);
            // The owner name fills the USERNAME placeholder and the type fills the TYPE one,
            // matching the order in getSql.
            ps.setString(2, type);
            return ps;
        }

        protected String getSql() {
            return "SELECT * FROM IJC_CONNECT_ITEMS WHERE USERNAME = ? AND TYPE = ?";
        }
        
    }

    private class ConnectCustomItemsRowMapper extends RowMapperWithOptimizedClob<ConnectCustomItemDto> {

        @Override
        public ConnectCustomItemDto mapRow(ResultSet rs, int i) throws SQLException {
            // DATA is decoded by the inherited getClobAsString using the same lobH that the writes
            // use.
            String data = getClobAsString(rs, "DATA", lobH);
            String id = rs.getString("ID");
            String username = rs.getString("USERNAME");
            String type = rs.getString("TYPE");
            return new ConnectCustomItemDto(id, username, type, data);
        }

    }
    
}
