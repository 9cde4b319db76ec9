/*
 * Supplies string primary keys that are made in application code. `createValue` asks
 * `Utils.createGuid` for a new value on every call. The generator is therefore not automatic, uses
 * no database objects, has an empty definition and adds no drop operations. The constructor is
 * private, so instances come only from the nested `Factory`.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;

import java.util.List;
import java.util.Properties;

import org.openide.util.NbBundle;

/**
 * Value generator implementation that provides unique PK values.
 * Used when creating tables with string-based PK.
 */
public class GuidValueGenerator implements DFValueGenerator {

	public static final String TYPE = "GuidValueGenerator";

	private GuidValueGenerator() {
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean isAutomatic() {
		return false;
	}

	@Override
	public boolean canInsertRows() {
		return true;
	}

	@Override
	public Comparable<?> createValue() {
		// Nothing is cached, and each call yields a separate value.
		return Utils.createGuid();
	}

	@Override
	public Properties getDefinition() {
		return new Properties();
	}

	@Override
	public void addDropArtifactsOperations(List<OperationDefinition> ops) {

	}

	public static class Factory implements DFValueGenerator.Factory {
		@Override
		public String getName() {
			// Both messages are looked up in `JChemBaseValueGenerator`'s bundle, so the
			// `NAME_GuidGenerator` and `HINT_GuidGenerator` keys must live there.
			return NbBundle.getMessage(JChemBaseValueGenerator.class, "NAME_GuidGenerator");
		}

		@Override
		public String getDescription() {
			return NbBundle.getMessage(JChemBaseValueGenerator.class, "HINT_GuidGenerator");
		}

		@Override
		public String getId() {
			return GuidValueGenerator.TYPE;
		}

		@Override
		public DFValueGenerator createInstance(Options options, boolean createArtifacts, DFEnvironmentRW env) {
			return new GuidValueGenerator();
		}

		@Override
		public Options createOptions(Properties props) {
			return new GenericAutoGeneratorOptions(this, props, TYPE);
		}

		@Override
		public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType pkColumn) {
			// ROWID columns are refused even when their key type counts as TEXT.
			// `RowIdValueGenerator`'s factory accepts exactly that column type.
			return pkColumn.getPrimaryKeyType() == DBDatabaseInfo.PKType.TEXT &&
					pkColumn != DBDatabaseInfo.ColumnSQLType.ROWID;
		}
	}
}
