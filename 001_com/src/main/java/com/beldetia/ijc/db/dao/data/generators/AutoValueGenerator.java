/*
 * Marks integer primary keys whose values the database assigns itself. All generator behaviour is
 * inherited from `GenericAutoValueGenerator`: `createValue` returns null, the definition is empty
 * and there is nothing to drop. Only the type id is added here. The nested `Factory` supplies
 * localized labels, plain options and the column check.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;

import java.util.Properties;

import org.openide.util.NbBundle;

/**
 * Auto value generator for auto-increment or identity PK columns.
 */
public class AutoValueGenerator extends GenericAutoValueGenerator {

	/**
	 * The same id is returned by `getType`, by `Factory.getId` and stored in the options the
	 * factory creates, so all three agree.
	 */
	public static final String TYPE = "AutoIncrementOrIdentity";

	@Override
	public String getType() {
		return TYPE;
	}

	public static class Factory implements DFValueGenerator.Factory {

		@Override
		public String getName() {
			return NbBundle.getMessage(AutoValueGenerator.class, "NAME_AutoGenerator");
		}

		@Override
		public String getDescription() {
			return NbBundle.getMessage(AutoValueGenerator.class, "HINT_AutoGenerator");
		}

		@Override
		public String getId() {
			return AutoValueGenerator.TYPE;
		}

		@Override
		public DFValueGenerator createInstance(Options options, boolean createArtifacts, DFEnvironmentRW env) {
			return new AutoValueGenerator();
		}

		@Override
		public Options createOptions(Properties props) {
			return new GenericAutoGeneratorOptions(this, props, TYPE);
		}

		@Override
		public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType pkColumn) {
			return pkColumn.getPrimaryKeyType() == DBDatabaseInfo.PKType.INTEGER;
		}

	}
}
