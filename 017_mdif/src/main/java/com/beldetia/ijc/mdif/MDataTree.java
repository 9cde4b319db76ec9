/*
 * Models one data tree rooted at an entity, bundling its view, query and script containers, an
 * in-memory result set and a tree data provider. The constructor hands this to the root vertex,
 * result set, containers and provider before the schema field is assigned, so those objects must
 * not read the schema while being built. createDataTree is the factory that also adds the new tree
 * to its schema's data tree list; the plain constructor doesn't register it.
 */
package com.beldetia.ijc.mdif;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFResultSet;

public class MDataTree extends MItem implements DFDataTree {

	private DFDataTree.Vertex rootVertex;
	private MContainer<DFView, DFDataTree> views;
	private MContainer<DFQuery, DFDataTree> queries;
	private MContainer<DFScript, DFDataTree> scripts;
	private MDFResultSet resultSet;
	private MSchema schema;
	private final MDataTreeDataProvider dataProvider;

	public MDataTree(DFEntity ent, String id, MSchema schema) {
		super(id);
		// The root vertex is built first because MDFResultSet's constructor reads getRootVertex
		// through its state lookups.
		this.rootVertex = new MVertex(ent, this, null);
		this.resultSet = new MDFResultSet(this);
		this.views = MContainer.creaViewsContainer(this);
		this.queries = MContainer.createQueriesContainer(this);
		this.scripts = MContainer.createScriptsContainer(this);
		this.schema = schema;
		this.dataProvider = new MDataTreeDataProvider(this);
		addCapability(new MXAttributes());
	}

	@Override
	public DFDataTree.Vertex getRootVertex() {
		return rootVertex;
	}

	public MDFResultSet getResultSet() {
		return resultSet;
	}

	@Override
	public DFContainer<DFView> getViews() {
		return views;
	}

	@Override
	public DFContainer<DFQuery> getQueries() {
		return queries;
	}

	@Override
	public DFItem.Handle<DFDataTree> getHandle() {
		// Unchecked narrowing of the handle created by MItem.
		return (DFItem.Handle<DFDataTree>) super.getHandle();
	}
	
	public static MDataTree createDataTree(MEntity ent, String id, MSchema schema) {
		final MDataTree dataTree = new MDataTree(ent, id, schema);
		schema.getMDataTrees().add(dataTree);
		return dataTree;
	}
	
	public MContainer<DFView, DFDataTree> getMViews() {
		return views;
	}

	@Override
	public DFContainer<DFScript> getScripts() {
		return scripts;
	}

	@Override
	public DFSchema getSchema() {
		return schema;
	}

	@Override
	public DFResultSet getDefaultResultSet(boolean showAll, DFEnvironmentRO env) {
		// Comes from the schema's data provider, not from the resultSet field returned by
		// getResultSet.
		return schema.getDataProvider().getDefaultResultSet(this, showAll, env);
	}

	DFDataTreeDataProvider getDataProvider() {
		return dataProvider;
	}
	
}
