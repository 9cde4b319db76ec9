package com.beldetia.ijc.db.dao.data.generators;

import com.im.ijcs.api.OperationDefinition;

import java.util.List;
import java.util.Properties;

/**
 * No-op value generator - used for entities with automatic (implicit) PK,
 * like RowId, Identity column etc.
 */
public abstract class GenericAutoValueGenerator implements DFValueGenerator {

	
	@Override
	public boolean isAutomatic() {
		return true;
	}

	@Override
	public boolean canInsertRows() {
		return true;
	}

	/**
	 * The key is assigned by the database during the insert, so nothing is generated here.
	 */
	@Override
	public Comparable<?> createValue() {
		return null;
	}

	@Override
	public Properties getDefinition() {
		Properties props = new Properties();
		return props;
	}

	/**
	 * There are no database objects to drop.
	 */
	@Override
	public void addDropArtifactsOperations(List<OperationDefinition> ops) {
		
	}
}
