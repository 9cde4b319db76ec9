/*
 * Spring Security user store over IJC_SECURITY_USERS and IJC_SECURITY_AUTHORITIES, with user
 * management added. The constructor fixes the lookup queries used by the JdbcDaoImpl base class
 * and picks the JDBC type for the enabled flag from the database's boolean support. Write
 * statements come from the platform's SQL getters. Password expiry is kept as a date at local
 * midnight: a negative passwordDays means no expiry and is stored as null, and isPasswordExpired
 * compares the stored date with today's midnight. Users loaded for authentication pass through
 * migratePasswords, which adds a brace-wrapped username prefix to any password without a
 * recognised encoder prefix.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.google.common.annotations.VisibleForTesting;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.util.Utils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.object.MappingSqlQuery;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl;

/**
 * DAO implementation that provides security service needed by the spring
 * security framework. Users and authorities are read with separate queries
 * through JdbcDaoImpl; user management is added on top of it.
 */
public final class IjcUserDetailsDaoImpl extends JdbcDaoImpl implements IjcUserDetailsDao {

	private static final Logger LOG = Logger.getLogger(IjcUserDetailsDaoImpl.class.getName());
	private static final String USERS_TABLE = "IJC_SECURITY_USERS";
	private static final String AUTHORITIES_TABLE = "IJC_SECURITY_AUTHORITIES";
	private static final String IJC_USERNAME_PASSWORD_SQL = "SELECT USERNAME, password, ENABLED FROM " + USERS_TABLE + " WHERE USERNAME = ?";
	private static final String AUTHORITIES_SQL = "SELECT USERNAME, AUTHORITY FROM " + AUTHORITIES_TABLE + " WHERE USERNAME = ?";
	private final DatabasePlatform platform;
	// some databases use a boolean column for the enabled flag, others a char column
	private final int enabledColumnType;
	/**
	 * Compiled once in the constructor and reused by every getAllUsers call.
	 */
	private final AllUsersMapping allUsersMapping;

	public IjcUserDetailsDaoImpl(DatabasePlatform platform) {
		this.platform = platform;
		// Decided once here and used for every bind of the enabled flag, in addUser and in
		// updateEnabled.
		if (platform.getDBInfo().supportsOperation(DBDatabaseInfo.DatabaseOperation.BOOLEAN_COLUMN_TYPE)) {
			enabledColumnType = Types.BOOLEAN;
		} else {
			enabledColumnType = Types.CHAR;
		}
		this.setDataSource(platform.getDataSource());
		this.setAuthoritiesByUsernameQuery(AUTHORITIES_SQL);
		this.setUsersByUsernameQuery(IJC_USERNAME_PASSWORD_SQL);
		// Built after setDataSource because it needs the data source that call installs.
		allUsersMapping = new AllUsersMapping(getDataSource());
	}

	/**
	 * Authorities come before users in the list, so deleteTables drops the authorities table
	 * first.
	 */
	private List<String> getTablesPresent() {
		List<String> names = new ArrayList<>();
		String[] tables = platform.getTableNames(platform.getDefaultSchemaName());
		if (Utils.containsIgnoreCase(tables, AUTHORITIES_TABLE)) {
			names.add(AUTHORITIES_TABLE);
		}
		if (Utils.containsIgnoreCase(tables, USERS_TABLE)) {
			names.add(USERS_TABLE);
		}
		return names;
	}

	@Override
	public boolean tablesExist() {
		List<String> list = getTablesPresent();
		// True only when both security tables are present.
		return list.size() == 2;
	}

	private void deleteTables() {
		List<String> list = getTablesPresent();
		for (String next : list) {
			String sql = platform.sqlDropTable(next);
			platform.executeDDL(sql, LOG.isLoggable(Level.FINE));
		}
	}

	@Override
	public void createTables() {
		List<String> list = getTablesPresent();
		// Any present security table is dropped first, with all its users and authorities; if only
		// one exists, it is dropped and then both are created again.
		if (!list.isEmpty()) {
			deleteTables();
		}
		doAddTables();
		// Constraints are added after both tables exist.
		doAddConstratints();
	}

	protected void doAddTables() {

		platform.executeDDL(platform.sqlCreateSecurityTables(), LOG.isLoggable(Level.FINE));

	}

	protected void doAddConstratints() {

		platform.executeDDL(platform.sqlCreateSecurityTablesExternalConstraints(), LOG.isLoggable(Level.FINE));

	}

	/**
	 * Adds a user to the system.
	 */
	@Override
	public void addUser(String username, String password, boolean enabled,
			GrantedAuthority[] authorities) {
		// Delegates with passwordDays -1 and no forced change, so the stored expiry and day count
		// are both null and the password never expires.
		addUser(username, password, enabled, -1, false, authorities);
	}

	@Override
	public void addUser(String username, String password, boolean enabled,
			int passwordDays, boolean mustChangePassword, GrantedAuthority[] authorities) {
		JdbcTemplate jt = getJdbcTemplate();
		// A forced change stores today's midnight as the expiry, which isPasswordExpired already
		// treats as expired; otherwise 30 days gives midnight 30 days from today and a negative
		// value gives null.
		Date expires = mustChangePassword ? new Date(getTodayMidnight().getTimeInMillis())
				: getNewPasswordExpiration(passwordDays);

		String userSql = platform.getAddUserSql();
		// Values bind in the order username, password, enabled, expiry, days; the enabled flag
		// uses the type chosen in the constructor, and a negative day count is stored as null.
		jt.update(userSql, new Object[]{
			username,
			password,
			enabled,
			expires,
			passwordDays < 0 ? null : passwordDays
		}, new int[]{
			Types.VARCHAR,
			Types.VARCHAR,
			enabledColumnType,
			Types.DATE,
			Types.SMALLINT
		});
		String authSql = platform.getAddAuthoritySql();
		// One insert per authority; an empty array adds the user with no authorities.
		for (GrantedAuthority authority : authorities) {
			jt.update(authSql, new String[]{username, authority.getAuthority()}, new int[]{Types.VARCHAR, Types.VARCHAR});
		}
	}

	/**
	 * Deletes a user from the system.
	 *
	 * @param username username to be deleted
	 */
	@Override
	public void deleteUser(String username) {
		String sql = platform.getDeleteUserSql();
		assert sql != null : "SQL must be defined for deleting user";
		JdbcTemplate jt = getJdbcTemplate();
		jt.update(sql, new String[]{username}, new int[]{Types.VARCHAR});
	}

	@Override
	public boolean updatePassword(String username, String password) {
		// Keeps the user's stored day count, which getPasswordDays returns as -1 when it is null
		// or the user is missing, so the new expiry is again null.
		return updatePassword(username, password, getPasswordDays(username), false);
	}

	@Override
	public boolean updatePassword(String username, String password, int passwordDays, boolean mustChangePassword) {
		JdbcTemplate jt = getJdbcTemplate();
		Date expires = mustChangePassword ? new Date(getTodayMidnight().getTimeInMillis())
				: getNewPasswordExpiration(passwordDays);
		// An empty password leaves the stored password as it is and rewrites only the expiry and
		// the day count.
		if (password.isEmpty()) {
			String sqlUpdatePasswordExpired = platform.getUpdatePasswordExpiresSql();
			int updated = jt.update(sqlUpdatePasswordExpired,
					new Object[]{
				expires,
				passwordDays < 0 ? null : passwordDays,
				username
			}, new int[]{Types.DATE, Types.SMALLINT, Types.VARCHAR});
			// False when no row matched the username.
			return updated > 0;
		} else {
			String sqlUpdatePassword = platform.getUpdatePasswordSql();
			int updated = jt.update(sqlUpdatePassword, new Object[]{
				password,
				expires,
				passwordDays < 0 ? null : passwordDays,
				username
			}, new int[]{Types.VARCHAR, Types.DATE, Types.SMALLINT, Types.VARCHAR});
			return updated > 0;
		}
	}

	/**
	 * updates enabled status of the user
	 */
	@Override
	public void updateEnabled(String username, boolean enabled) {
		String sql = platform.getSetEnabledSql();
		assert sql != null : "SQL must be defined for changing enablements";
		JdbcTemplate jt = getJdbcTemplate();
		// Uses the same column type as addUser so the flag binds as BOOLEAN or CHAR to suit the
		// database.
		jt.update(sql, new Object[]{enabled, username}, new int[]{enabledColumnType, Types.VARCHAR});
	}

	@Override
	public boolean isPasswordExpired(String username) {
		JdbcTemplate jt = getJdbcTemplate();
		String sqlSelectPasswordExpires = platform.getPasswordExpiresSql();
		// Reads only the first row; no row and a SQL NULL both give null.
		Date passwordExpiresDate = jt.query(sqlSelectPasswordExpires, new String[]{username}, new int[]{Types.VARCHAR},
				new ResultSetExtractor<Date>() {
			@Override
			public Date extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					Date expDate = rs.getDate(1);
					return rs.wasNull() ? null : expDate;
				}
				return null;
			}
		});
		// With a stored date equal to today's midnight, after() is false and the method returns
		// true; a date one day later returns false until that day arrives.
		if (passwordExpiresDate == null) {
			return false; // password never expires
		}
		//we always handle dates without time only
		return !passwordExpiresDate.after(new Date(getTodayMidnight().getTimeInMillis()));
	}

	@Override
	public int getPasswordDays(String username) {
		JdbcTemplate jt = getJdbcTemplate();
		String sqlSelectPasswordDays = platform.getPasswordDaysSql();
		// A missing user and a SQL NULL both give null here, which becomes -1 below.
		Integer passwordDays = jt.query(sqlSelectPasswordDays, new String[]{username}, new int[]{Types.VARCHAR},
				new ResultSetExtractor<Integer>() {
			@Override
			public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					int days = rs.getInt(1);
					return rs.wasNull() ? null : days;
				}
				return null;
			}
		});
		return passwordDays == null ? -1 : passwordDays;
	}

	/**
	 * Midnight in the JVM's default time zone, so every expiry and comparison works on whole local
	 * days.
	 */
	private static Calendar getTodayMidnight() {
		Calendar date = new GregorianCalendar();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date;
	}

	private static Date getNewPasswordExpiration(int passwordDays) {
		if (passwordDays < 0) {
			return null;
		}
		Calendar clnd = getTodayMidnight();
		// Adding days through the calendar rolls over month and year ends, so 5 days from the 29th
		// lands in the next month.
		clnd.add(Calendar.DAY_OF_MONTH, passwordDays);
		return new Date(clnd.getTimeInMillis());
	}

	@Override
	public void updateAuthorities(String username, GrantedAuthority[] authorities) {
		String authDelSql = platform.getDeleteAuthoritiesSql();
		String authAddSql = platform.getAddAuthoritySql();
		JdbcTemplate jt = getJdbcTemplate();
		// All existing authorities are deleted before the new ones are inserted, so an empty array
		// leaves the user with none.
		jt.update(authDelSql, new Object[]{username}, new int[]{Types.VARCHAR});
		for (GrantedAuthority authority : authorities) {
			jt.update(authAddSql, new String[]{username, authority.getAuthority()}, new int[]{Types.VARCHAR, Types.VARCHAR});
		}
	}

	@Override
	public List<UserDetails> getAllUsers() {
		return allUsersMapping.execute();
	}

	/**
	 * Lists users for management only: the password is an empty string, the account flags are all
	 * true and no authorities are loaded.
	 */
	private final class AllUsersMapping extends MappingSqlQuery<UserDetails> {

		private AllUsersMapping(DataSource ds) {
			//all users without passwords
			super(ds, "SELECT USERNAME, ENABLED FROM " + USERS_TABLE);
			compile();
		}

		@Override
		protected UserDetails mapRow(ResultSet rs, int rownum) throws SQLException {
			String username = rs.getString(1);
			boolean enabled = rs.getBoolean(2);
			UserDetails user = new User(username, "", enabled, true, true, true, Collections.emptyList());
			return user;
		}
	}

	@Override
	protected List<UserDetails> loadUsersByUsername(String username) {
		// Hooks the base class's user lookup so every user it returns goes through
		// migratePasswords.
		List<UserDetails> users = super.loadUsersByUsername(username);
		return migratePasswords(users);
	}

	// Passwords without a known Spring 5 encoder prefix get the username,
	// wrapped in braces, put in front of them.
	@VisibleForTesting
	List<UserDetails> migratePasswords(List<UserDetails> users) {
		// Builds a new User for each entry with the same username, flags and authorities; only the
		// password may change.
		return users.stream().map((UserDetails details) -> {
			String password = details.getPassword();
			if (!isInSpring5Format(password)) {
				String oldSalt = wrap(details.getUsername());
				// For user "u1" and stored "abc", the password becomes "{u1}abc"; "{bcrypt}..." is
				// left unchanged.
				password = oldSalt + password;
			}
			User u = new User(details.getUsername(), password, details.isEnabled(),
					details.isAccountNonExpired(), details.isCredentialsNonExpired(), details.isAccountNonLocked(), details.getAuthorities());
			return u;
		}).collect(Collectors.toList());
	}
	/**
	 * Matched case-sensitively once wrapped in braces, so "{MD5}" counts as a known prefix but
	 * "{md5}" does not and gets the username prefix.
	 */
	private static final List<String> ALLOWED_SPRING_5_PREFIXES = Arrays.asList("bcrypt", "ldap", "MD4",
			"MD5", "noop", "pbkdf2", "scrypt", "SHA-1", "SHA-256", "sha256", "argon2");

	private static boolean isInSpring5Format(String password) {
		return ALLOWED_SPRING_5_PREFIXES.stream().anyMatch(prefix -> password.startsWith(wrap(prefix)));
	}

	private static String wrap(String value) {
		return "{" + value + "}";
	}
}
