/*
 * Writes a path of a data tree into the entity data providers. For each id/path pair, updateData
 * calls processPath, which walks the path's edges from the given root id. For each edge it inserts
 * a row for the destination vertex and links it to the previous row, using insertNewRow, updateRow
 * and fireEntityUpdate. updatePathFromValues then writes the supplied field values into rows
 * created on that path. Entity providers are reached by casting to MEntity, so every entity in the
 * tree must be one. validate reports nothing.
 */
package com.beldetia.ijc.mdif;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTree.Edge;
import com.im.df.api.ddl.DFDataTree.Path;
import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFDataTreeDataProvider.PathUpdateDescription.ValueWrapper;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.Map;

class MDataTreeDataProvider implements DFDataTreeDataProvider {

	private final DFDataTree dataTree;
	/**
	 * Created once per provider, so every caller of getLockable gets the same instance, named
	 * after the tree id.
	 */
	private final DFLockable lockable;

	/**
	 * Decides in processPath which side of a relationship holds the link. It is true only when the
	 * field equals its own entity's id field.
	 */
	private static boolean isIDField(DFField field){
		return field.equals(field.getEntity().getIdField());
	}

	private static MEntity getMEntity(final DFEntity entity){
		return (MEntity) entity;
	}

	private static MEntityDataProvider getEDP(final DFEntity entity){
		final MEntityDataProvider edp =
				getMEntity(entity).getDataProvider();
		return edp;
	}

	public MDataTreeDataProvider(final DFDataTree dataTree) {
		this.dataTree = dataTree;
		lockable = new MLockable("lockable for data tree " + dataTree.getId());
	}

	@Override
	public DFLockable getLockable() {
		return lockable;
	}

	@Override
	public DFSchemaDataProvider getSchemaDataProvider() {
		return dataTree.getSchema().getDataProvider();
	}

	@Override
	public DFDataTree getDataTree() {
		return dataTree;
	}

	@Override
	public ImmutableMap<DFDataTreeDataProvider.IdPathPair, ImmutableList<VertexUpdateResult>> updateData(
			final DFDataTreeDataProvider.PathUpdateDescription updateDescription,
			final DFEnvironmentRW env) {
		
		// Built with Guava's builder, so two equal pairs in the description make build() throw
		// instead of overwriting.
		final ImmutableMap.Builder<IdPathPair, ImmutableList<VertexUpdateResult>> result =
				ImmutableMap.<DFDataTreeDataProvider.IdPathPair, ImmutableList<VertexUpdateResult>> builder();
		
		for (final IdPathPair idPath : updateDescription.getIdPathPairs()){
			final Comparable<?> id = idPath.getId();
			@SuppressWarnings("rawtypes")
			final Path pathWildcard = idPath.getPath();
			// The same values map is applied to every pair's path.
			result.put(idPath, processPath(id, pathWildcard,
					updateDescription.getValues(), env));
		}
		
		return result.build();
	}

	@Override
	public ImmutableMap<IdPathPair, ImmutableList<String>> validate(
			final PathUpdateDescription updateDescription) {
		// No checks are made: every description validates with an empty map of messages.
		return ImmutableMap.of();
	}
	
	@SuppressWarnings("rawtypes")
	private ImmutableList<VertexUpdateResult> processPath(
			final Comparable<?> id,
			final Path path,
			final Map<DFField, ValueWrapper> values,
			final DFEnvironmentRW env) {
		
		final ImmutableList.Builder<VertexUpdateResult> result =
				ImmutableList.<VertexUpdateResult> builder();		
		
		// Records the row id used for each vertex on this path; vertices off the path get no
		// entry, and updatePathFromValues skips their values.
		final Map<Vertex, Comparable<?>> vertexToId = Maps.newHashMap();
		
		//map the first vertex to the root id
		final Vertex firstVertex = path.getFirstVertex();
		vertexToId.put(firstVertex, id);
		
		//for every edge...
		Comparable<?> currentId = id;
		for (final Edge edge : path.getEdges()){
			
			//connect source to destination
			//deciding between inserting with the source id or updating the source, depending on whether it is the ID field
			final DFField srcField = edge.getRelationshipDir().getSrcField();
			final DFField destField = edge.getRelationshipDir().getDestField();
			VertexUpdateResult insert;
			// Example with root id 5 on edge A->B: if the source field is A's id, B is inserted
			// with its dest field set to 5 and A only gets an update event. Otherwise B is
			// inserted empty, say as 12, and row 5 of A gets its source field set to 12. The
			// update result is listed before the insert.
			if (isIDField(srcField)){
				insert = insertNewRow(destField, edge.getDestination(), currentId, env);
				fireEntityUpdate(srcField.getEntity(), currentId);
			} else {
				insert = insertNewRow(destField, edge.getDestination(), env);
				final VertexUpdateResult update = updateRow(currentId, srcField, edge.getOrigin(), insert.getId(), env);
				result.add(update);
			}
			
			//collect result
			result.add(insert);
			
			//remember the id of the destination vertex
			currentId = insert.getId();
			// The new row becomes the source for the next edge, so edges must follow each other
			// along the path.
			vertexToId.put(edge.getDestination(), currentId);
		}
		
		//save extra fields provided
		updatePathFromValues(firstVertex.getDataTree().getRootVertex(),
				values,
				vertexToId,
				result,
				env);
		
		// Holds, in order, for each edge an optional source update and the insert, then one update
		// per value field whose entity has a row on this path.
		return result.build();
	}

	@SuppressWarnings("rawtypes")
	private void updatePathFromValues(
			final Vertex root,
			final Map<DFField, ValueWrapper> values,
			final Map<Vertex, Comparable<?>> vertexToId,
			final ImmutableList.Builder<VertexUpdateResult> result,
			final DFEnvironmentRW env) {
		// Each value becomes its own single-field update. The vertex is found by searching the
		// whole tree from the root for the field's entity.
		for (final Map.Entry<? extends DFField, ValueWrapper> entry : values.entrySet()){
			final DFField field = entry.getKey();
			// A null wrapped value leads updateRow to send an empty row.
			final Object value = entry.getValue().getValue();
			final Vertex vertex = DIFUtilities.findEntityInDataTree(root,  field.getEntity());
			final Comparable<?> updateId = vertexToId.get(vertex);
			if (updateId != null){
				final VertexUpdateResult update = updateRow(updateId, field, vertex, value, env);
				result.add(update);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private VertexUpdateResult insertNewRow(
			final DFField field,
			final Vertex vertex,
			final DFEnvironmentRW env) {
		// Passing a null value leaves the row map empty, so the destination row is inserted with
		// no field values set.
		return insertNewRow(field, vertex, null, env);
	}

	@SuppressWarnings("rawtypes")
	private VertexUpdateResult insertNewRow(
			final DFField field,
			final Vertex vertex,
			final Object value,
			final DFEnvironmentRW env) {
		// The provider comes from the field's entity; for an edge that is the destination entity.
		final MEntityDataProvider edp = getEDP(field.getEntity());
		final Map<String, Object> row = Maps.newHashMap();
		if (value != null){
			row.put(field.getId(), value);
		}
		final DFUpdateInfo insert = edp.insert(row, null, env);
		// The result carries the row map that was sent, not a row read back from the provider, and
		// the id the insert reported.
		return VertexUpdateResult.createInsertResult(insert.getId(), vertex, row);
	}

	@SuppressWarnings("rawtypes")
	private VertexUpdateResult updateRow(
			final Comparable<?> id,
			final DFField field,
			final Vertex vertex,
			final Object value,
			final DFEnvironmentRW env) {
		final MEntityDataProvider edp = getEDP(field.getEntity());
		final Map<String, Object> row = Maps.newHashMap();
		if (value != null){
			row.put(field.getId(), value);
		}		
		final DFUpdateDescription updateDescription = DFUpdateDescription.create(field.getEntity(), id, row);
		// A single description is sent, and its result is looked up by that description. A failure
		// throws a RuntimeException wrapping the cause, ending the whole updateData call after any
		// rows already inserted.
		final DFUpdateResult res = edp.update(Collections.singletonList(updateDescription), env).get(updateDescription);
		if (!res.isSuccessful())
			throw new RuntimeException(res.getException());
		return VertexUpdateResult.createUpdateResult(id, vertex, row);
	}

	private void fireEntityUpdate(
			final DFEntity entity,
			final Comparable<?> currentId) {
		// Reports the one row id as updated, keyed by the entity's id field id, so listeners see a
		// row whose children changed without a write to it.
		getEDP(entity).fireRowsUpdatedEntityDataEvent(Collections.singletonList(currentId), entity.getIdField().getId());
	}
}
