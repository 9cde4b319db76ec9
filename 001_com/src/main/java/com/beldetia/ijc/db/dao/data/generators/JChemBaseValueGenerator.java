/*
 * Stands for integer keys whose values are filled in outside this code during the insert. Like
 * `AutoValueGenerator`, it inherits from `GenericAutoValueGenerator`: `createValue` returns null,
 * rows may be inserted, and there is no definition and nothing to drop. It differs only in its
 * type id.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;

import java.util.Properties;

import org.openide.util.NbBundle;

/**
 * Value generator for tables with JChemBase UID column.
 * Value generation does not apply, the UID value is provided by JChemBase itself during the insert.
 */
public class JChemBaseValueGenerator extends GenericAutoValueGenerator {

	/**
	 * Returned by `getType` and `Factory.getId`, and stored in the options, so a saved definition
	 * maps back to this factory.
	 */
	public static final String TYPE = "JChemBase";

	@Override
	public String getType() {
		return TYPE;
	}

	public static class Factory implements DFValueGenerator.Factory {

		@Override
		public String getName() {
			return NbBundle.getMessage(JChemBaseValueGenerator.class, "NAME_JChemBaseGenerator");
		}

		@Override
		public String getDescription() {
			return NbBundle.getMessage(JChemBaseValueGenerator.class, "HINT_JChemBaseGenerator");
		}

		@Override
		public String getId() {
			return JChemBaseValueGenerator.TYPE;
		}

		@Override
		public DFValueGenerator createInstance(Options options, boolean createArtifacts, DFEnvironmentRW env) {
			return new JChemBaseValueGenerator();
		}

		@Override
		public Options createOptions(Properties props) {
			return new GenericAutoGeneratorOptions(this, props, TYPE);
		}

		@Override
		public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType pkColumn) {
			// This is the same INTEGER test that `AutoValueGenerator`'s factory uses, so both are
			// offered for the same columns.
			return pkColumn.getPrimaryKeyType() == DBDatabaseInfo.PKType.INTEGER;
		}
	}
}
