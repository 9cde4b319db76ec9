/*
 * A generator for platforms that cannot produce primary key values at all. `createValue` returns
 * null, and both `canInsertRows` and `isAutomatic` are false. It owns no database objects and has
 * an empty definition. Its `Factory` accepts every column type, so it can be chosen for any key.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.OperationDefinition;

import java.util.List;
import java.util.Properties;

import org.openide.util.NbBundle;

/**
 * No op value generator for database types which cannot generate unique PK values at all.
 * Tables using this generator do not allow inserting rows.
 *
 * @see SequenceValueGenerator
 */
public class NullValueGenerator implements DFValueGenerator {

	public static final String TYPE = "NullValueGenerator";

	/**
	 * Private, so instances come only from `Factory.createInstance`.
	 */
	private NullValueGenerator() {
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
		// The automatic generators also return null keys, but they report true here. This false is
		// what tells "no key can be made" apart from "the database assigns the key".
		return false;
	}

	@Override
	public Comparable<?> createValue() {
		return null;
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
			// Both messages come from `AutoValueGenerator`'s bundle, so the `NullGenerator` keys
			// must live there.
			return NbBundle.getMessage(AutoValueGenerator.class, "NAME_NullGenerator");
		}

		@Override
		public String getDescription() {
			return NbBundle.getMessage(AutoValueGenerator.class, "HINT_NullGenerator");
		}

		@Override
		public String getId() {
			return NullValueGenerator.TYPE;
		}

		@Override
		public DFValueGenerator createInstance(Options options, boolean createArtifacts, DFEnvironmentRW env) {
			return new NullValueGenerator();
		}

		@Override
		public Options createOptions(Properties props) {
			return new GenericAutoGeneratorOptions(this, props, TYPE);
		}

		@Override
		public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType pkColumn) {
			// True for every column type, including ROWID and text keys.
			return true;
		}

	}
}
