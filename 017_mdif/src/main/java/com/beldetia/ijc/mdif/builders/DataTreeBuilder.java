/*
 * Collects edge definitions for a tree rooted at one entity and creates the tree later, under a
 * lock on the schema. Callers get an EdgeBuilder from an addEdge overload, optionally set reverse
 * and dbConstraints, then call finishEdge, which validates the parent and child and queues a Task.
 * buildDataTree creates the tree and its root vertex, then runs the queued tasks in insertion
 * order; each task finds or creates the matching relationship and adds a vertex under its parent's
 * vertex. A parent must already be in the tree when its child is added, so edges have to be added
 * top-down.
 */
package com.beldetia.ijc.mdif.builders;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTrees;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a data tree from a root entity and the edges added to it.
 */
public final class DataTreeBuilder {

	/**
	 * Constructs a builder of a DataTreeBuilder
	 * 
	 * @param rootEntity
	 *            non-null rootEntity of the tree
	 * @param name
	 *            name of the tree
	 * @return a DataTreeBuilder
	 */
	public static DataTreeBuilder newDataTreeBuilder(DFEntity rootEntity, String name) {
		return new DataTreeBuilder(rootEntity, name);
	}

	private final DFEntity rootEntity;
	private final DFSchema schema;
	private final String name;

	/**
	 * Entities already placed in the tree, seeded with the root; checked when an edge is finished
	 * so each entity appears once and every parent precedes its children.
	 */
	private final Set<DFEntity> knownEntites = Sets.newHashSet();
	private final List<Task> tasks = Lists.newArrayList();
	/**
	 * Filled only during buildDataTree; each task reads its parent's vertex here and stores its
	 * child's, which works because tasks run in the order their parents became known.
	 */
	private final Map<DFEntity, DFDataTree.Vertex> entityToVertex = Maps.newHashMap();

	private DataTreeBuilder(DFEntity rootEntity, String name) {
		this.rootEntity = rootEntity;
		this.schema = rootEntity.getSchema();
		this.name = name;
		knownEntites.add(rootEntity);
	}

	/**
	 * Adds a relationship between two fields from two entities.
	 * 
	 * @param srcField
	 *            the parent field
	 * @param destField
	 *            the child field
	 * @param type
	 *            the relationship type
	 * @return an EdgeBuilder to configure and finish the edge
	 */
	public EdgeBuilder addEdge(DFField srcField, DFField destField, DFRelationship.Type type) {
		return new EdgeBuilder(srcField, destField, type);
	}

	/**
	 * Convenience overload that joins the ID fields of the two entities.
	 */
	public EdgeBuilder addEdgeBetweenIDFields(DFEntity srcEntity, DFEntity destEntity, DFRelationship.Type type) {
		return addEdge(srcEntity.getIdField(), destEntity.getIdField(), type);
	}

	/**
	 * Names resolve in the root entity's schema; an unknown name fails with a NullPointerException
	 * carrying the formatted message.
	 */
	public EdgeBuilder addEdge(String srcEntityName, String srcFieldName, String destEntityName, String destFieldName, DFRelationship.Type type) {
		DFEntity srcEntity = (DFEntity) Preconditions.checkNotNull(schema.getEntities().findItemByName(srcEntityName),
				"The source entity not found with name %s", srcEntityName);
		DFEntity destEntity = (DFEntity) Preconditions.checkNotNull(schema.getEntities().findItemByName(destEntityName),
				"The destination entity not found with name %s", destEntityName);
		return addEdge(srcEntity, srcFieldName, destEntity, destFieldName, type);
	}

	public EdgeBuilder addEdge(DFEntity srcEntity, String srcFieldName, DFEntity destEntity, String destFieldName, DFRelationship.Type type) {
		DFField srcField = (DFField) Preconditions.checkNotNull(srcEntity.getFields().findItemByName(srcFieldName),
				"The source field not found with name %s", srcFieldName);
		DFField destField = (DFField) Preconditions.checkNotNull(destEntity.getFields().findItemByName(destFieldName),
				"The destination field not found with name %s", destFieldName);
		return addEdge(srcField, destField, type);
	}

	/**
	 * With reverse set, the destination field's entity becomes the parent: for fields A.x and B.y,
	 * reverse false makes A the parent and B the child, reverse true the opposite.
	 */
	private DataTreeBuilder addEdge(DFField srcField, DFField destField, DFRelationship.Type type, boolean reverse, boolean dbConstraints) {
		DFEntity parent = reverse ? destField.getEntity() : srcField.getEntity();
		DFEntity child = reverse ? srcField.getEntity() : destField.getEntity();
		// Guava throws IllegalArgumentException before anything is queued if the parent is
		// unknown, the schemas differ, or the child is already in the tree.
		Preconditions.checkArgument(knownEntites.contains(parent), "The parent entity is not known.");
		Preconditions.checkArgument(parent.getSchema().equals(child.getSchema()), "The entites should be from the same schema");
		Preconditions.checkArgument(!knownEntites.contains(child), "The child entity is already known.");
		knownEntites.add(child);
		tasks.add(new Task(srcField, destField, type, reverse, dbConstraints));
		return this;
	}

	/**
	 * The schema lock is held for the whole build; the finally block finishes feedback and
	 * releases the lock even when creation or a task throws.
	 */
	public DFDataTree buildDataTree() throws Exception {
		DFLock lock = DIFUtilities.getLockable(rootEntity.getSchema()).obtainLock(MessageFormat.format("Creating data tree ''{0}''.", name));
		DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, lock.getReason(), false);
		try {
			DFDataTree dt = DFDataTrees.createDataTree(rootEntity, name, env);
			// The root must be mapped before any task runs, because the first task's parent can
			// only be the root.
			entityToVertex.put(rootEntity, dt.getRootVertex());
			for (Task task : tasks) {
				task.execute(env);
			}
			return dt;
		} finally {
			env.getFeedback().finish();
			lock.release();
		}
	}

	/**
	 * One queued edge; the source and destination entities are taken from the fields when the edge
	 * is finished.
	 */
	private final class Task {

		private final DFEntity srcEntity;
		private final DFField srcField;
		private final DFEntity destEntity;
		private final DFField destField;
		private final DFRelationship.Type type;
		private final boolean reverse;
		private final boolean dbConstraints;

		private Task(DFField srcField, DFField destField, DFRelationship.Type type, boolean reverse, boolean dbConstraints) {
			this.srcEntity = srcField.getEntity();
			this.srcField = srcField;
			this.destEntity = destField.getEntity();
			this.destField = destField;
			this.type = type;
			this.reverse = reverse;
			this.dbConstraints = dbConstraints;
		}

		/**
		 * A null direction raises NullPointerException; the new vertex is stored under the child
		 * entity so later tasks can hang their children under it.
		 */
		private void execute(DFEnvironmentRW env) {
			DFRelationship.Direction dir = Preconditions.checkNotNull(createOrFind(env), "Problem while creating/finding relationship");
			// Same parent choice as in addEdge: the destination entity when reversed, otherwise
			// the source.
			DFDataTree.Vertex parentVertex = reverse ? entityToVertex.get(destEntity) : entityToVertex.get(srcEntity);
			DFDataTree.Edge edge = parentVertex.addEdge(dir, env);
			entityToVertex.put(reverse ? srcEntity : destEntity, edge.getDestination());
		}

		/**
		 * Searches the source entity's schema for a relationship of the expected type whose
		 * forward or reverse side joins exactly srcField to destField, and returns the side
		 * pointing from parent to child; if none matches, a new relationship is created.
		 */
		private DFRelationship.Direction createOrFind(DFEnvironmentRW env) {
			DFSchema schema = srcEntity.getSchema(); 
			// A reversed MANY_TO_ONE edge is looked up and created as ONE_TO_MANY, e.g. type
			// MANY_TO_ONE with reverse true searches for ONE_TO_MANY; other types are used
			// unchanged.
			DFRelationship.Type typeToFind = (reverse && DFRelationship.Type.MANY_TO_ONE.equals(type)) ? DFRelationship.Type.ONE_TO_MANY : type;
			for (DFRelationship rel : schema.getRelationships().getItems()) {
				if (rel.getRelationshipType().equals(typeToFind)) {
					// The forward side runs src to dest, so a reversed edge, whose parent is dest,
					// takes the reverse side.
					if (rel.getForward().getSrcField().equals(srcField) && rel.getForward().getDestField().equals(destField)) {
						return reverse ? rel.getReverse() : rel.getForward();
					}
					// A relationship stored the other way round matches on its reverse side, so
					// the roles of forward and reverse swap.
					if (rel.getReverse().getSrcField().equals(srcField) && rel.getReverse().getDestField().equals(destField)) {
						return reverse ? rel.getForward() : rel.getReverse();
					}
				}
			}
			// Names the relationship after both ends, e.g. fields Compound.id and Batch.cid give
			// "Compound.id-Batch.cid".
			String name = srcEntity.getName() + "." + srcField.getName() + "-" + destEntity.getName() + "." + destField.getName();
			// dbConstraints only matters here; a relationship found by the search above is reused
			// as it is.
			DFRelationship relationship = RelationshipBuilder.createRelationship(schema, srcField, destField, name, typeToFind, dbConstraints, env);
			return reverse ? relationship.getReverse() : relationship.getForward();
		}

	}

	/**
	 * Fluent settings for one edge; nothing is recorded until finishEdge, so an unfinished
	 * EdgeBuilder adds no edge. reverse and dbConstraints default to false.
	 */
	public final class EdgeBuilder {

		private final DFField srcField;
		private final DFField destField;
		private final DFRelationship.Type type;
		private boolean reverse = false;
		private boolean dbConstraints = false;

		private EdgeBuilder(DFField srcField, DFField destField, DFRelationship.Type type) {
			this.srcField = srcField;
			this.destField = destField;
			this.type = type;
		}

		public EdgeBuilder setReverse(boolean reverse) {
			this.reverse = reverse;
			return this;
		}

		public EdgeBuilder setDbConstraints(boolean dbConstraints) {
			this.dbConstraints = dbConstraints;
			return this;
		}

		public DataTreeBuilder finishEdge() {
			return addEdge(srcField, destField, type, reverse, dbConstraints);
		}

	}

}
