/*
 * Covers ROWID primary key columns. All generator behaviour is inherited from
 * `GenericAutoValueGenerator`: it is automatic, `createValue` returns null and there is nothing to
 * drop. Only the type id is supplied here. The final nested `Factory` builds instances and accepts
 * nothing but ROWID columns.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;

import java.util.Properties;

import org.openide.util.NbBundle;

/**
 * Value generator implementation, used for ROWID columns.
 */
public final class RowIdValueGenerator extends GenericAutoValueGenerator {

	public static final String TYPE = "RowIdValueGenerator";

	@Override
	public String getType() {
		return TYPE;
	}

	public static final class Factory implements DFValueGenerator.Factory {
		@Override
		public String getName() {
			return NbBundle.getMessage(RowIdValueGenerator.class, "NAME_RowIdGenerator");
		}

		@Override
		public String getDescription() {
			return NbBundle.getMessage(RowIdValueGenerator.class, "HINT_RowIdGenerator");
		}

		@Override
		public String getId() {
			return RowIdValueGenerator.TYPE;
		}

		@Override
		public DFValueGenerator createInstance(Options options, boolean createArtifacts, DFEnvironmentRW env) {
			// Options and environment are ignored, and each call returns a new instance.
			return new RowIdValueGenerator();
		}

		@Override
		public Options createOptions(Properties props) {
			return new GenericAutoGeneratorOptions(this, props, TYPE);
		}

		@Override
		public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType pkColumn) {
			// This compares the exact column type rather than its key type, so other columns
			// sharing ROWID's key type are refused.
			return pkColumn == DBDatabaseInfo.ColumnSQLType.ROWID;
		}
	}
}
