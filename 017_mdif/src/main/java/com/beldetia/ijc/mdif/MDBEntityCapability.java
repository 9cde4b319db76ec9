package com.beldetia.ijc.mdif;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.DBTableInfoImpl;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;

/**
 * Simple, read-only capability that only reports the entity's table.
 *
 * It provides no information about joined tables (the joins array is always empty) and
 * does not support changing the table or claiming its ownership.
 */
public class MDBEntityCapability implements DBEntityCapability {

	/**
	 * Read on every call, so the table name reported always follows the entity's current table
	 * name.
	 */
	private final MEntity entity;
	
	public MDBEntityCapability(MEntity entity) {
		this.entity = entity;
	}
	
	@Override
	public String getTableName() {
		return entity.getTableName().getTable();
	}

	@Override
	public DBTableInfo[] getTableInfos() {
		// Always returns exactly one entry. Only the schema and table name are filled in; every
		// other table detail is passed as null.
		return new DBTableInfo[] { DBTableInfoImpl.forTable(
			null, entity.getTableName().getSchema(), entity.getTableName().getTable(),
			null, null, null, null, null, null, null) };
	}

	@Override
	public void setTableName(String tableName, DFEnvironmentRW env) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public DBTableInfo claimTableOwnership(String dbSchemaName, String table) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Read-only: the table cannot be dropped, and every property reports as not editable.
	 */
	@Override
	public boolean canDrop() {
		return false;
	}

	@Override
	public boolean isPropertyEditable(String propertyName) {
		return false;
	}

	@Override
	public SQLJoin[] getJoins() {
		return new SQLJoin[0];
	}

}
