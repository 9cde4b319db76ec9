/*
 * Reads and writes API key rows of IJC_API_KEYS for one schema's database through Spring's
 * JdbcTemplate. Select and delete use literal SQL. Insert and update fetch database-specific SQL
 * from SqlTemplates, chosen on each call from the data source URL. Roles are stored as one
 * comma-joined string that the row mapper splits back into a list. The optional comment and
 * last-used time are written as typed SQL NULL when absent.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;
import com.beldetia.ijc.db.dao.schema.api.ApiKeyDto;
import com.beldetia.ijc.db.dao.schema.api.ApiKeysDao;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.datasource.BaseDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class ApiKeysDaoImpl extends JdbcDaoSupport implements ApiKeysDao {

    private final DatabasePlatformX platform;

    /**
     * Creates an {@link ApiKeysDaoImpl} for the schema defined by <code>platform</code>.
     *
     * @param platform the database platform of a schema
     */
    public ApiKeysDaoImpl(DatabasePlatform platform) {
        // The cast throws ClassCastException unless the platform is a DatabasePlatformX.
        // setDataSource must run here because JdbcDaoSupport builds its JdbcTemplate from it.
        this.platform = (DatabasePlatformX) platform;
        setDataSource(platform.getDataSource());
    }

    @Override
    public List<ApiKeyDto> getApiKeys(String schemaId) {
        PreparedStatementCreator psCreator = new ApiKeysQuery(schemaId);
        RowMapper<ApiKeyDto> rowMapper = new ApiKeysRowMapper();
        // Returns every key row for the schema, or an empty list when there is none.
        return getJdbcTemplate().query(psCreator, rowMapper);
    }

    private static final class ApiKeysQuery implements PreparedStatementCreator {

        private final String schemaId;

        private ApiKeysQuery(String schemaId) {
            this.schemaId = schemaId;
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
            String sql = getSql();
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, schemaId);
            return ps;
        }

        private String getSql() {
            return "SELECT * FROM IJC_API_KEYS WHERE SCHEMA_ID = ?";
        }
        
    }

    private static class ApiKeysRowMapper implements RowMapper<ApiKeyDto> {
        
        @Override
        public ApiKeyDto mapRow(ResultSet rs, int i) throws SQLException {
            // CREATED_ON, EXPIRES_ON and ROLES are read without null checks, so those columns must
            // hold values; only LAST_USED_ON may be null, and then it maps to null. Roles
            // "READ,WRITE" become [READ, WRITE], and an empty string becomes a one-element list
            // holding the empty string.
            return new ApiKeyDto(
                    rs.getString("ID"),
                    rs.getString("SCHEMA_ID"),
                    rs.getString("USERNAME"),
                    rs.getString("VALUE"),
                    new Date(rs.getTimestamp("CREATED_ON").getTime()),
                    rs.getTimestamp("LAST_USED_ON") != null ? new Date(rs.getTimestamp("LAST_USED_ON").getTime()) : null,
                    new Date(rs.getTimestamp("EXPIRES_ON").getTime()),
                    rs.getString("COMMENT_TEXT"),
                    Arrays.asList(rs.getString("ROLES").split(",")));
        }
    }
    
    @Override
    public void addApiKey(ApiKeyDto dto) {
        getJdbcTemplate().execute(apiKeyInsertSql(), (PreparedStatement ps) -> {
            // A running index fills the placeholders and must match the column order of the insert
            // template: id, schema, user, value, created, last used, expires, comment, roles.
            // Because of post-increment, the index reaches 9 for roles, the last parameter.
            int columnIndex = 1;
            ps.setString(columnIndex++, dto.getId());
            ps.setString(columnIndex++, dto.getSchemaId());
            ps.setString(columnIndex++, dto.getUserName());
            ps.setString(columnIndex++, dto.getValue());
            ps.setTimestamp(columnIndex++, new Timestamp(dto.getCreatedOn().getTime()));
            setLastUsedOnColumn(ps, dto.getLastUsedOn(), columnIndex++);
            ps.setTimestamp(columnIndex++, new Timestamp(dto.getExpiresOn().getTime()));
            setCommentColumn(ps, dto.getComment(), columnIndex++);
            // Roles are joined the same way mapRow splits them, so a role name containing a comma
            // would come back as two roles.
            String commaDelimitedRoles = String.join(",", dto.getRoles());
            ps.setString(columnIndex, commaDelimitedRoles);
            return ps.executeUpdate();
        });
    }

    private String apiKeyInsertSql() {
        // The cast assumes the platform's data source is a BaseDataSource, whose URL picks the SQL
        // dialect.
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri(((BaseDataSource)platform.getDataSource()).getUrl()));        
        return sqlt.getSql("sql-insert-into-ijc-api-keys");
    }
    
    @Override
    public void updateApiKey(ApiKeyDto dto) {
        getJdbcTemplate().execute(apiKeyUpdateSql(), (PreparedStatement ps) -> {
            // Only five values are bound, with the ID last as the row key, and the update
            // template's placeholders must follow this order.
            setLastUsedOnColumn(ps, dto.getLastUsedOn(), 1);
            ps.setTimestamp(2, new Timestamp(dto.getExpiresOn().getTime()));
            setCommentColumn(ps, dto.getComment(), 3);
            String commaDelimitedRoles = String.join(",", dto.getRoles());
            ps.setString(4, commaDelimitedRoles);
            ps.setString(5, dto.getId());
            return ps.executeUpdate();
        });
    }

    /**
     * An absent comment is bound as a VARCHAR NULL rather than skipped, since every placeholder
     * must be set before execution.
     */
    private void setCommentColumn(PreparedStatement ps, Optional<String> comment, int index) throws SQLException {
        if (comment.isPresent()) {
            ps.setString(index, comment.get());
        } else {
            ps.setNull(index, Types.VARCHAR);
        }
    }

    private void setLastUsedOnColumn(PreparedStatement ps, Optional<Date> lastUsedOn, int index) throws SQLException {
        if (lastUsedOn.isPresent()) {
            ps.setTimestamp(index, new Timestamp(lastUsedOn.get().getTime()));
        } else {
            ps.setNull(index, Types.TIMESTAMP);
        }
    }
    
    private String apiKeyUpdateSql() {
        SqlTemplates sqlt = SqlTemplates.get(DbHandle.forUri(((BaseDataSource)platform.getDataSource()).getUrl()));        
        return sqlt.getSql("sql-update-ijc-api-key");
    }
    
    @Override
    public void deleteApiKey(String id) {
        // The assert runs only when assertions are enabled; otherwise a null ID goes on to the
        // database.
        assert id != null : "id cannot be null";
        String delStmt = sqlApiKeyDelete();
        // An ID that matches no row deletes nothing and raises no error, because the returned row
        // count is ignored.
        this.getJdbcTemplate().update(delStmt, new Object[] {id});
    }    

    private String sqlApiKeyDelete() {
        return "DELETE FROM IJC_API_KEYS WHERE ID = ?";
    }
    
}
