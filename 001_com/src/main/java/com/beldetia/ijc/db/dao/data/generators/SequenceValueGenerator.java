/*
 * Produces integer primary keys from a named database sequence. It extends Spring's
 * `OracleSequenceMaxValueIncrementer`, which reads values through the platform's data source. The
 * stored incrementer name may carry a schema. When it does not, `getSequenceName` and
 * `getSchemaName` fall back to the `schemaName` field, then to the platform's default schema. That
 * resolved schema and name are used to list the available sequences and to add the drop operation.
 * The nested `Factory` builds instances from options that implement `Sequence`.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.incrementer.OracleSequenceMaxValueIncrementer;

/**
 * Value generator implementation based on an Oracle sequence.
 * Provides unique PK values.
 *
 * @see NullValueGenerator
 */
public class SequenceValueGenerator extends OracleSequenceMaxValueIncrementer implements
		DFValueGenerator, DFValueGenerator.Sequence {

	public static final String TYPE = "OracleSequence";
	private DatabasePlatform platform;
	/**
	 * Fallback schema, used only when the incrementer name has none. It is set by `setSchemaName`
	 * or by the options-based constructor, and is otherwise null.
	 */
	private String schemaName;

	private SequenceValueGenerator(DatabasePlatform platform, DFValueGenerator.Options opts) {
		// The static `getSequenceName(opts)` runs before the superclass is built, so options that
		// are not a `Sequence` fail with `IllegalArgumentException` first. The schema property is
		// then read from the options, and a missing key leaves the field null.
		this(platform, getSequenceName(opts));
		schemaName = opts.getProperties().getProperty(Options.PROP_SCHEMA_NAME);
	}

	public SequenceValueGenerator(DatabasePlatform platform,
								  SchemaQualifiedName seqName) {
		// The qualified name is stored as its string form. Any schema it had becomes part of the
		// incrementer name, which later methods split apart again.
		super(platform.getDataSource(), seqName.toString());
		this.platform = platform;
	}

	public DatabasePlatform getPlatform() {
		return platform;
	}

	private static SchemaQualifiedName getSequenceName(DFValueGenerator.Options opts) {
		if (!(opts instanceof DFValueGenerator.Sequence)) {
			throw new IllegalArgumentException("Invalid class: " + opts.getClass());
		}
		return ((DFValueGenerator.Sequence) opts).getSequenceName();
	}

	@Override
	public SchemaQualifiedName getSequenceName() {
		// When the stored name has no schema part, `spt[0]` is null. The schema then comes from
		// `schemaName` if set, otherwise from the platform default, while the table part stays as
		// stored.
		String[] spt = SchemaQualifiedName.splitSchemaFromTable(getIncrementerName());
		String schema = spt[0];
		if (schema == null) {
			schema = schemaName != null ? schemaName : platform.getDefaultSchemaName();
		}
		return new SchemaQualifiedName(schema, spt[1]);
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
		// Each call takes the next value from the sequence through the Spring incrementer, so
		// every call uses up one value.
		return new Integer(nextIntValue());
	}

	@Override
	public Properties getDefinition() {
		Properties props = new Properties();
		// The raw incrementer name is stored, so a fallback schema that was not part of the
		// original name is not saved here.
		props.setProperty(PROP_SEQUENCE_NAME, super.getIncrementerName());
		return props;
	}

	/**
	 * Uses the same fallback as `getSequenceName`, but returns only the schema part.
	 */
	private String getSchemaName() {
		String[] spt = SchemaQualifiedName.splitSchemaFromTable(getIncrementerName());
		String schema = spt[0];
		if (schema == null) {

			schema = schemaName != null ? schemaName : platform.getDefaultSchemaName();
		}
		return schema;
	}

	public List<SchemaQualifiedName> getAvailableSequences() {
		String schema = getSchemaName();
		// Lists the sequences in the resolved schema. Each name is parsed back into a
		// `SchemaQualifiedName`, and with assertions enabled each one must carry a schema.
		List<DBSequenceInfo> seqInfos = platform.buildSequenceInfo(schema);
		List<SchemaQualifiedName> names = new ArrayList<SchemaQualifiedName>();
		for (DBSequenceInfo info : seqInfos) {
			SchemaQualifiedName sequence = SchemaQualifiedName.valueOf(info.getSequenceName());
			assert sequence.getSchema() != null;
			names.add(sequence);
		}
		return names;
	}

	@Override
	public void addDropArtifactsOperations(List<OperationDefinition> ops) {
		// The resolved name is used, so the drop targets whichever schema the fallback chose, not
		// only one written in the incrementer name.
		SchemaQualifiedName sequenceName = getSequenceName();
		ops.add(OperationDefinitionFactory.dropSequence(sequenceName.getSchema(),
				sequenceName.getTable(), Boolean.FALSE));
	}

	@Override
	public void setSchemaName(String schemaName) {
		// Changes name resolution only for names that carry no schema of their own.
		this.schemaName = schemaName;
	}

	public static class Factory implements DFValueGenerator.Factory {

		/**
		 * Every instance this factory creates uses this platform for its data source and schema
		 * lookups.
		 */
		private DatabasePlatform platform;

		public Factory(DatabasePlatform platform) {
			this.platform = platform;
		}

		@Override
		public String getName() {

			return NbBundle.getMessage(SequenceValueGenerator.class, "NAME_SequenceGenerator");
		}

		@Override
		public String getDescription() {
			return NbBundle.getMessage(SequenceValueGenerator.class, "HINT_SequenceGenerator");
		}

		@Override
		public String getId() {
			return SequenceValueGenerator.TYPE;
		}

		@Override
		public DFValueGenerator createInstance(Options options, boolean createArtifacts, DFEnvironmentRW env) throws DataAccessException {
			// Only an assertion guards the type. With assertions off, an options object that is
			// not a `Sequence` fails with `ClassCastException` on the next line.
			assert (options instanceof DFValueGenerator.Sequence);
			Sequence seq = (Sequence) options;
			return new SequenceValueGenerator(this.platform, seq.getSequenceName());
		}

		@Override
		public Options createOptions(Properties props) {
			// Unlike the other factories, this one passes the platform on to the options object it
			// creates.
			return new SequenceValueGeneratorOptions(this, this.platform, props);
		}

		@Override
		public boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType pkColumn) {
			// Offered only for columns whose key type is INTEGER, since `createValue` yields
			// `Integer` values.
			return pkColumn.getPrimaryKeyType() == DBDatabaseInfo.PKType.INTEGER;
		}
	}
}
