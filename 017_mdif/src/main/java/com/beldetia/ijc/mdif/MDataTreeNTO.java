/*
 * Builds a new data tree rooted at the entity given to setRootEntity, which must be set before
 * createItem. createItem casts the entity and its schema to the M types, assigns a fresh GUID and
 * applies the option's item name.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

public class MDataTreeNTO extends MNewTypeOptions<DFDataTree, DFSchema>
		implements DFNewTypeWellKnownOptions.NewDataTree {
	
	private DFEntity rootEntity;

	@Override
	public DFDataTree createItem() {

		final MDataTree dataTree = MDataTree.createDataTree(
				(MEntity) rootEntity,
				Utils.createGuid(),
				(MSchema) rootEntity.getSchema());
		dataTree.setName(getNewDFItemName());
		
		return dataTree;
	}

	public DFEntity getRootEntity() {
		return rootEntity;
	}

	public void setRootEntity(final DFEntity rootEntity) {
		this.rootEntity = rootEntity;
	}
}
