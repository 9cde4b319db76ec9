/*
 * Stores and reads per-schema user login records in the IJC_USER table through Spring JDBC. Three
 * MappingSqlQuery objects are built once in the constructor from the platform's data source, and
 * all of them use the same row mapper. One query returns the users of a schema, one returns a
 * single user, and one returns every logged-in user in any schema together with that schema's
 * data. Writes go through the inherited JdbcTemplate. login calls getLogin and addUser first, so
 * the row exists before its time and count are updated.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcUserDto;
import com.beldetia.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.google.common.base.Optional;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.object.MappingSqlQuery;

public final class IjcUserLoginDaoImpl extends JdbcDaoSupport implements IjcUserLoginDao {

    private static final Logger LOG = Logger.getLogger(IjcUserLoginDaoImpl.class.getName());

    private static final String SQL_SELECT_USERS = "SELECT * FROM IJC_USER WHERE SCHEMA_ID = ?";
    private static final String SQL_SELECT_USER = "SELECT * FROM IJC_USER WHERE SCHEMA_ID = ? AND USERNAME = ?";
    /**
     * Only IJC_SCHEMA rows whose GENERIC_TYPE is SCHEMA join. ITEM_VALUE is aliased as SCHEMA_DATA
     * so the row mapper can find it. The trailing space lets a WHERE clause be appended directly.
     */
    private final static String SQL_CURRENT_LOGINS_BASE =
        String.format("select IJC_USER.USERNAME, IJC_USER.LOGIN_TIME,"
            + "      IJC_SCHEMA.SCHEMA_ID as SCHEMA_ID, IJC_SCHEMA.ITEM_VALUE as SCHEMA_DATA from IJC_USER"
            + "     join IJC_SCHEMA on IJC_SCHEMA.ITEM_ID = IJC_USER.SCHEMA_ID"
            + "         and IJC_SCHEMA.GENERIC_TYPE = '%s' ",
            "SCHEMA");
    private static final String SQL_ALL_CURRENT_LOGINS_ALL_SCHEMAS = SQL_CURRENT_LOGINS_BASE
        + "where LOGIN_TIME is not null";

    private static final String SQL_ADD_USER = "INSERT INTO IJC_USER (SCHEMA_ID, USERNAME) VALUES (?,?)";
    private static final String SQL_DELETE_USER = "DELETE FROM IJC_USER WHERE SCHEMA_ID = ? AND USERNAME = ?";
    private static final String SQL_LOGOUT_USER = "UPDATE IJC_USER SET LOGIN_TIME = null WHERE SCHEMA_ID = ? AND " +
            "USERNAME = ?";

    /**
     * Cast from the constructor argument, so a platform that is not a DatabasePlatformX makes
     * construction throw ClassCastException; it supplies the current-time SQL expression used by
     * login.
     */
    private final DatabasePlatformX platform;

    private final UserLoginQuery allUsersLoginSqlQuery;
    private final UserLoginQuery currentUsersLoginAllSchemasSqlQuery;
    private final UserLoginQuery singleUserLoginSqlQuery;

    public IjcUserLoginDaoImpl(final DatabasePlatform platform) {
        this.platform = (DatabasePlatformX)platform;

        // Gives JdbcDaoSupport its data source; without it getJdbcTemplate would have nothing to
        // run the update statements on.
        setDataSource(platform.getDataSource());

        allUsersLoginSqlQuery = new UserLoginQuery(platform.getDataSource(), SQL_SELECT_USERS);
        allUsersLoginSqlQuery.declareParameter(new SqlParameter(Types.VARCHAR));

        singleUserLoginSqlQuery = new UserLoginQuery(platform.getDataSource(), SQL_SELECT_USER);
        // Parameters are bound in declaration order, schema id then username, so callers must pass
        // them in that order.
        singleUserLoginSqlQuery.declareParameter(new SqlParameter(Types.VARCHAR));
        singleUserLoginSqlQuery.declareParameter(new SqlParameter(Types.VARCHAR));

        // No parameters are declared because the statement has no placeholders.
        this.currentUsersLoginAllSchemasSqlQuery = new UserLoginQuery(platform.getDataSource(),
            SQL_ALL_CURRENT_LOGINS_ALL_SCHEMAS);
    }

    @Override
    public List<? extends IjcUserDto> getAllLogins(final String schemaId) {
        return allUsersLoginSqlQuery.execute(schemaId);
    }

    @Override
    public List<? extends IjcUserDto> getCurrentLoginsAllSchemas() {
        return currentUsersLoginAllSchemasSqlQuery.execute();
    }

    @Override
    public Optional<IjcUserDto> getLogin(final String username, final String schemaId) {
        // Arguments follow the declared order (schemaId, username), the reverse of this method's
        // signature; if several rows match, only the first is returned.
        final List<IjcUserDto> list = singleUserLoginSqlQuery.execute(schemaId, username);

        if (!list.isEmpty()) {
            return Optional.of(list.get(0));
        } else {
            return Optional.absent();
        }
    }

    @Override
    public void login(final String username, final String schemaId) {
        // The row is inserted only when absent so the UPDATE below has a row to change.
        final Optional<IjcUserDto> info = getLogin(username, schemaId);
        if (!info.isPresent()) {
            addUser(username, schemaId);
        }

        // The current-time expression is spliced in as SQL text because it is a database function,
        // not a value; only schema id and username are bound.
        final String sql = "UPDATE IJC_USER SET LOGIN_TIME = " + platform.sqlNow() +
            " WHERE SCHEMA_ID = ? AND USERNAME = ?";

        getJdbcTemplate().update(sql, new Object[]{schemaId, username},
            new int[]{Types.VARCHAR, Types.VARCHAR});

        // The counter update runs on its own and any DataAccessException is logged at FINE, so
        // LOGIN_TIME stays set even if LOGIN_COUNT cannot be incremented.
        try {
            final String updateLoginCounterSql = "UPDATE IJC_USER SET LOGIN_COUNT = LOGIN_COUNT+1 WHERE " +
                "SCHEMA_ID = ? AND USERNAME = ?";
            getJdbcTemplate().update(updateLoginCounterSql, new Object[]{schemaId, username},
                new int[]{Types.VARCHAR, Types.VARCHAR});
        } catch (DataAccessException ex) {
            // NOTE: updating login count should not fail login
            LOG.log(Level.FINE, "Failed to update the login counter: ", ex);
        }

    }

    @Override
    public void logout(final String username, final String schemaId) {
        // Only LOGIN_TIME is cleared; the row and its count remain, and the user drops out of
        // getCurrentLoginsAllSchemas, which filters on non-null LOGIN_TIME.
        getJdbcTemplate().update(SQL_LOGOUT_USER, new Object[]{schemaId, username},
            new int[]{Types.VARCHAR, Types.VARCHAR});
    }

    @Override
    public void addUser(final String username, final String schemaId) {
        getJdbcTemplate().update(SQL_ADD_USER, new Object[]{schemaId, username},
            new int[]{Types.VARCHAR, Types.VARCHAR});
    }

    @Override
    public boolean deleteUser(final String username, final String schemaId) {
        final int rows = getJdbcTemplate().update(SQL_DELETE_USER, new Object[]{schemaId, username},
            new int[]{Types.VARCHAR, Types.VARCHAR});
        // True only when exactly one row was removed; a missing user (0 rows) or several matches
        // give false.
        return rows == 1;
    }

    private final static class UserLoginQuery extends MappingSqlQuery<IjcUserDto> {
        private UserLoginQuery(final DataSource ds, final String sql) {
            super(ds, sql);
        }

        @Override
        protected IjcUserDto mapRow(final ResultSet resultSet, final int i) throws SQLException {
            final String username = resultSet.getString("USERNAME");
            final Date startTime = resultSet.getTimestamp("LOGIN_TIME");
            final String schemaId = resultSet.getString("SCHEMA_ID");

            // SCHEMA_DATA exists only in the join query. Scanning the metadata avoids the
            // SQLException that getString("SCHEMA_DATA") would throw on the plain IJC_USER
            // queries, and leaves schemaXml null there. Both the column name and the label are
            // checked because the alias may be reported as either one.
            String schemaXml = null;
            for (int idx = 1; idx <= resultSet.getMetaData().getColumnCount(); idx++) {
                if ("SCHEMA_DATA".equalsIgnoreCase(resultSet.getMetaData().getColumnName(idx))
                    || "SCHEMA_DATA".equalsIgnoreCase(resultSet.getMetaData().getColumnLabel(idx))) {
                    schemaXml = resultSet.getString(idx);
                    break;
                }
            }

            return new IjcUserDto(username, startTime, schemaId, schemaXml);
        }
    }

}
