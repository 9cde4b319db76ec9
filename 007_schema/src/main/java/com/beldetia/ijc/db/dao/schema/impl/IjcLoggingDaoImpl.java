/*
 * Keeps two log tables, IJC_INVOCATION_LOG and IJC_CHANGE_LOG: it checks whether they exist,
 * creates the missing ones, drops the present ones and inserts log rows. getTablesPresent looks
 * both names up case-insensitively in the default schema and feeds tablesExist, createTables and
 * deleteTables. Both insert paths catch Spring's DataAccessException, log it at INFO and return
 * normally, so a failed log write never reaches the caller. The constructor casts the platform to
 * DatabasePlatformX, which supplies the table DDL; any other platform type throws
 * ClassCastException.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.google.common.collect.ImmutableSet;
import com.im.commons.db.ChangeLog;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public final class IjcLoggingDaoImpl extends JdbcDaoSupport implements IjcLoggingDao {

	// Table names
	private static final String IJC_INVOCATION_LOG_TABLE_NAME = "IJC_INVOCATION_LOG";
	private static final String IJC_CHANGE_LOG_TABLE_NAME = "IJC_CHANGE_LOG";

	private static final Logger LOG = Logger.getLogger(IjcLoggingDaoImpl.class.getName());
	/**
	 * Held as DatabasePlatformX because the create-table SQL methods used below are only reached
	 * through that type.
	 */
	private final DatabasePlatformX platform;

	public IjcLoggingDaoImpl(DatabasePlatform platform) {
		this.platform = (DatabasePlatformX) platform;
		setDataSource(platform.getDataSource());
	}

	@Override
	public boolean tablesExist() {
		ImmutableSet<String> tables = getTablesPresent();
		// True only when both tables are found; a schema with just one of them counts as not
		// existing.
		return tables.size() == 2;
	}

	/**
	 * Drops only the tables that exist. On Oracle, a table's sequence is dropped only when that
	 * table was found; its trigger goes with the table.
	 */
	@Override
	public void deleteTables() {
		// Computed once so every DDL statement in this drop sequence logs at the same level.
		boolean loggable = LOG.isLoggable(Level.FINE);
		DBType dbType = platform.getDBInfo().getDBType();
		ImmutableSet<String> tables = getTablesPresent();
		// The change log table is dropped before the invocation log table.
		if (tables.contains(IJC_CHANGE_LOG_TABLE_NAME)) {
			String sql = platform.sqlDropTable(IJC_CHANGE_LOG_TABLE_NAME);
			platform.executeDDL(sql, loggable);
			if (dbType == DBType.ORACLE) {
				platform.executeDDL("drop SEQUENCE CHANGE_LOG_SEQ", loggable);
			}
		}
		if (tables.contains(IJC_INVOCATION_LOG_TABLE_NAME)) {
			String sql = platform.sqlDropTable(IJC_INVOCATION_LOG_TABLE_NAME);
			platform.executeDDL(sql, loggable);
			if (dbType == DBType.ORACLE) {
				platform.executeDDL("drop SEQUENCE INVOCATION_LOG_SEQ", loggable);
			}
		}
	}

	@Override
	public void createTables() {
		ImmutableSet<String> tables = getTablesPresent();
		// Only missing tables are created; a table that already exists is left as it is, with its
		// rows.
		if (!tables.contains(IJC_INVOCATION_LOG_TABLE_NAME)) {
			LOG.info("Creating " + IJC_INVOCATION_LOG_TABLE_NAME + " table");
			platform.executeDDL(platform.sqlCreateIJCInvocationLogTable(), LOG.isLoggable(Level.FINE));
		}
		if (!tables.contains(IJC_CHANGE_LOG_TABLE_NAME)) {
			LOG.info("Creating " + IJC_CHANGE_LOG_TABLE_NAME + " table");
			platform.executeDDL(platform.sqlCreateIJCChangesLogTable(), LOG.isLoggable(Level.FINE));
		}
	}

	/**
	 * Nine placeholders in column order; the setter below binds them by these positions.
	 */
	private static final String LOG_CHANGES_SQL = "insert into " + IJC_CHANGE_LOG_TABLE_NAME
			+ " (INVOCATION_ID, DURATION, DETAILS, CHANGE_TYPE, AFFECTED_ROWS, ITEM_TYPE, PARENT, CHANGE_ID, SEQ_INDEX) values (?,?,?,?,?,?,?,?,?)";

	@Override
	public long logChanges(final List<ChangeLog> changes) {
		try {
			// JdbcTemplate asks getBatchSize for the count and calls setValues once per index, so
			// element i of the list becomes row i of the batch.
			getJdbcTemplate().batchUpdate(LOG_CHANGES_SQL, new BatchPreparedStatementSetter() {
				@Override
				@SuppressWarnings("fenum:return")
				public void setValues(PreparedStatement ps, int i) throws SQLException {
					ChangeLog log = changes.get(i);
					ps.setString(1, log.getInvocationID());
					ps.setLong(2, log.getDuration());
					ps.setString(3, log.getDetails());
					ps.setString(4, log.getChangeType());
					ps.setLong(5, log.getAffectedRows());
					// The change's metadata type goes into the ITEM_TYPE column.
					ps.setString(6, log.getMetaDataType());
					ps.setString(7, log.getParent());
					ps.setString(8, log.getChangeID());
					// SEQ_INDEX records the 1-based position in this batch: the third change in
					// the list gets 3.
					ps.setInt(9, i + 1);
				}

				@Override
				@SuppressWarnings("fenum:return")
				public int getBatchSize() {
					return changes.size();
				}
			});
			// Reports the list size rather than the driver's per-row counts; an empty list returns
			// 0, as does a failed batch.
			return changes.size();
		} catch (DataAccessException ex) {
			LOG.log(Level.INFO, "Logging the database operation failed", ex);
			return 0;
		}
	}

	@Override
	public void logChange(String invocationID, String changeID, long duration,
			String description, String details, String type, long affectedRows, String metaDateType) {

		// Wraps the single change in a one-element list so it uses the same batch insert and the
		// same error handling, with SEQ_INDEX set to 1.
		logChanges(Collections.singletonList(
				new ChangeLog(changeID, invocationID, duration, null, description, details, affectedRows, metaDateType, type)));
	}
	
	private static final String LOG_INVOCATION_SQL = "insert into " + IJC_INVOCATION_LOG_TABLE_NAME
			+ " (START_TIME, DURATION, DESCRIPTION, USERNAME ,SCHEMA_ID, INVOCATION_ID) values (?,?,?,?,?,?)";

	@Override
	public void logInvocation(final String invocationId, final long duration,
			final Timestamp startTime, final String description,
			final String username, final String schemaID) {
		try {
			// JdbcTemplate runs and closes the statement this creator returns.
			getJdbcTemplate().update(
					new PreparedStatementCreator() {

						@Override
						@SuppressWarnings("fenum:return")
						public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
							// Bind positions follow the column list in LOG_INVOCATION_SQL, with
							// the invocation id last.
							PreparedStatement ps = con.prepareStatement(LOG_INVOCATION_SQL);
							ps.setTimestamp(1, startTime);
							ps.setLong(2, duration);
							ps.setString(3, description);
							ps.setString(4, username);
							ps.setString(5, schemaID);
							ps.setString(6, invocationId);
							return ps;

						}
					});
		} catch (DataAccessException ex) {
			// The failure is only logged; the caller gets no signal that the row was not written.
			LOG.log(Level.INFO, "Logging failed", ex);
		}
	}

	/**
	 * The set holds the constant names in their canonical case whatever case the database reports,
	 * so contains() checks against the constants work.
	 */
	private ImmutableSet<String> getTablesPresent() {
		ImmutableSet.Builder<String> names = ImmutableSet.builder();
		String[] tables = platform.getTableNames(platform.getDefaultSchemaName());
		if (Utils.containsIgnoreCase(tables, IJC_INVOCATION_LOG_TABLE_NAME)) {
			names.add(IJC_INVOCATION_LOG_TABLE_NAME);
		}
		if (Utils.containsIgnoreCase(tables, IJC_CHANGE_LOG_TABLE_NAME)) {
			names.add(IJC_CHANGE_LOG_TABLE_NAME);
		}
		return names.build();
	}
}
