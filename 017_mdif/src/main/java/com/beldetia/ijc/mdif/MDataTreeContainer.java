/*
 * Exposes a schema's data trees by merging its own items with the trees reported by the parent's
 * MetadataCapability, which is looked up again on every call. findItemById checks own items first
 * and falls back to the metadata list. The two list methods merge in opposite orders:
 * getAllItemIds puts metadata IDs first, getItems puts own items first, and both return immutable
 * lists.
 */
package com.beldetia.ijc.mdif;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.spi.friend.MetadataCapability;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class MDataTreeContainer extends MContainer<DFDataTree, DFSchema> {

	public MDataTreeContainer(String itemsPropertyName, DFSchema parent, DFNewType<DFDataTree> ... newTypes) {
		super(itemsPropertyName, parent, newTypes);
	}

	@Override
	public List<String> getAllItemIds() {
		// Metadata IDs come before the container's own IDs; duplicates are kept.
		return ImmutableList.<String>builder().addAll(
			getMetaData().getDataTrees().stream().map(dataTree -> dataTree.getId()).collect(Collectors.toList())
		).addAll(super.getAllItemIds()
		).build();
	}

	private MetadataCapability getMetaData() {
		return DIFUtilities.findCapability(getParent(), MetadataCapability.class);
	}

	@Override
	public DFDataTree findItemById(String id) {
		DFDataTree dataTree = super.findItemById(id);
		if (dataTree == null) {
			// Linear scan that returns the first metadata tree whose ID equals the one asked for.
			Optional<DFDataTree> first = getMetaData().getDataTrees().stream().filter(dt -> dt.getId().equals(id)).findFirst();
			if (first.isPresent()) {
				dataTree = first.get();
			}
		}
		return dataTree;
	}

	@Override
	public List<DFDataTree> getItems() {
		return ImmutableList.<DFDataTree>builder().addAll(super.getItems()).addAll(getMetaData().getDataTrees()).build();
	}

}
