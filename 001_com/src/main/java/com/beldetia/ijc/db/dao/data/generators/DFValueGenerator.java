/*
 * Sets out the contract for producing primary key values. A `Factory` names one generator kind and
 * turns `Properties` into `Options`. It builds generator instances from those options and says
 * which PK column types it fits. A generator reports whether keys are automatic and whether rows
 * may be inserted, and hands out the next key. It also exports its setup as `Properties` and adds
 * drop operations for database objects it owns. `Sequence` adds a schema-qualified sequence name.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.ijcs.api.OperationDefinition;

import java.util.List;
import java.util.Properties;

import org.springframework.dao.DataAccessException;

/**
 * Implementation is responsible for generating row UID (PK) values.
 * 
 * @see SequenceValueGenerator
 * @see JChemBaseValueGenerator
 */

public interface DFValueGenerator {
	public interface Options extends DFNewTypeOptions {
		/**
		 * Key under which a schema name may sit in the options' properties. The options-based
		 * `SequenceValueGenerator` constructor reads it as the fallback schema.
		 */
		public static final String PROP_SCHEMA_NAME = "SCHEMA_NAME_OPTION";
		String getType();
		Properties getProperties();
		boolean isCreateNew();
		void setCreateNew(boolean bool);
		void setBaseName(SchemaQualifiedName s);
		Factory getFactory();
	}

	interface Factory {
		String getName();
		String getDescription();
		String getId();
		/**
		 * `createArtifacts` and `environment` are handed to the factory, but the factories in
		 * these files ignore them.
		 */
		DFValueGenerator createInstance(Options args, boolean createArtifacts, DFEnvironmentRW environment) throws DataAccessException;
		Options createOptions(Properties params);
		boolean isSuitableForColumn(DBDatabaseInfo.ColumnSQLType pkColumn);
	}

	public interface Provider {
		public DFValueGenerator getValueGenerator();
	}

	public interface Sequence {
		public static final String PROP_SEQUENCE_NAME = "sequenceName";

		SchemaQualifiedName getSequenceName();
		void setSchemaName(String schemaName);
	}

	String getType();

	boolean canInsertRows();
	boolean isAutomatic();

	/**
	 * Retrieves next PK
	 * @return the next value in a sequence to be used as a PK
	 */
	Comparable<?> createValue();

	/**
	 * `SequenceValueGenerator` stores its sequence name here under `PROP_SEQUENCE_NAME`; the other
	 * generators return an empty set.
	 */
	Properties getDefinition();

	void addDropArtifactsOperations(List<OperationDefinition> ops);
}
