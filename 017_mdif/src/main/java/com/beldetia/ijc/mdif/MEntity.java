/*
 * In-memory entity model holding its schema, field and list containers, an id field, a table name
 * and its own data provider. It registers an extended-attribute capability on construction. The
 * static factories build a standard entity with an Integer id field, or a JChem entity that adds a
 * structure field and a capability pointing at it. setData and updateData forward rows keyed by
 * row id to the data provider.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.MoreObjects;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;

import java.util.Map;

public class MEntity extends MItem implements DFEntity {

	private final DFSchema schema;
	private final MContainer<DFField, DFEntity> fields;
	private final MContainer<DFList, DFEntity> lists;
	/**
	 * Null until setIdField is called; createStandardEntity sets it to the field it adds, and the
	 * data tree provider compares fields against it.
	 */
	private DFField idField;
	private MEntityDataProvider dataProvider;
	private SchemaQualifiedName tableName;

	private final XAttributeCapability xAttributeCapabilityImpl = new MXAttributes();
	
    public MEntity(final DFSchema schema, final String id) {
        super(id);
        this.schema = schema;
        
        // Created with this entity before the containers exist. setDataProvider can replace it,
        // after which setData and updateData go to the replacement.
        dataProvider = new MEntityDataProvider(this);
    	fields = MContainer.<DFField, DFEntity> createFieldsContainter(this);
    	lists = MContainer.<DFList, DFEntity> createListsContainer(this);

		addCapability(xAttributeCapabilityImpl);
    }

    @Override
	public DFSchema getSchema() {
		return schema;
	}

    @Override
    public DFContainer<DFField> getFields() {
    	return fields;
    }

	/**
	 * The same object as getFields, typed as the concrete container so factories can add fields.
	 */
	public MContainer<DFField, DFEntity> getMFields() {
		return fields;
	}

	public void setIdField(final DFField idField){
		this.idField = idField;
	}

	@Override
	public DFField getIdField() {
		return idField;
	}

    @Override
    public DFContainer<DFList> getLists() {
    	return lists;
    }

	public MContainer<DFList, DFEntity> getMLists() {
		return lists;
	}

	@Override
	public DFItem.Handle<DFEntity> getHandle() {
		// Narrows the handle from MItem with an unchecked cast.
		return (DFItem.Handle<DFEntity>) super.getHandle();
	}

	public MEntityDataProvider getDataProvider() {
		return dataProvider;
	}

	public void setDataProvider(final MEntityDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	public SchemaQualifiedName getTableName() {
		return tableName;
	}

	public void setTableName(final SchemaQualifiedName tableName) {
		this.tableName = tableName;
	}

	public static MEntity createStandardEntity(
			final DFSchema schema,
			final String id,
			final String name,
			final String idField){
		// The default table name is the entity id plus "_table" with no schema part; id "E1" gives
		// "E1_table".
		return createStandardEntity(schema, id, name, new SchemaQualifiedName(null, id + "_table"), idField);
	}

	public static MEntity createStandardEntity(
			final DFSchema schema,
			final String id,
			final String name,
			final SchemaQualifiedName tableName,
			final String idField){
		final MEntity ent = new MEntity(schema, id);
		ent.setName(name);
		// A null table name falls back to the same default, which is how the shorter JChem
		// factory, passing null, gets one.
		if (tableName == null){
			ent.setTableName(new SchemaQualifiedName(null, id + "_table"));
		} else {
			ent.setTableName(tableName);
		}
		ent.addCapability(new MDBEntityCapability(ent));
		// The id field takes the given string as its id, the name "id", and Integer values, and is
		// added to the container before being made the id field.
		final MField field = MField.createField(ent, idField, "id", Integer.class, DFFieldIntegerCapability.class);
		ent.getMFields().add(field);
		ent.setIdField(field);
		return ent;
	}

	public static MEntity createJChemEntity(
			final DFSchema schema,
			final String id,
			final String name,
			final String idField,
			final String idSctructure){
		return createJChemEntity(schema, id, name, null, idField, idSctructure);
	}

	public static MEntity createJChemEntity(
			final DFSchema schema,
			final String id,
			final String name,
			final SchemaQualifiedName tableName,
			final String idField,
			final String idSctructure){
		// Builds on the standard entity, so the container holds the id field first and the
		// structure field second.
		final MEntity ent = createStandardEntity(schema, id, name, tableName, idField);
		final MField structureField =
				MField.createField(ent, idSctructure, "structure", Structure.class, DFFieldStructureCapability.class);
		ent.getMFields().add(structureField);
		final MJChemEntityCapability jchem = new MJChemEntityCapability(ent);
		// Tells the capability which field holds structures before it is registered.
		jchem.setStructureField(structureField);
		ent.addCapability(jchem);
		return ent;
	}

	/**
	 * The data provider handles these rows; each is keyed by its row id and maps string keys, such
	 * as field ids, to values.
	 */
	public void setData(final Map<Comparable<?>, Map<String, Object>> data){
		dataProvider.setData(data);
	}

	public void updateData(final Map<Comparable<?>, Map<String, Object>> data){
		dataProvider.updateData(data);
	}

	@Override
	public String toString() {
		// Shows only the entity's name, not its id or table.
		return MoreObjects.toStringHelper(this)
				.add("name", getName())
				.toString();
	}
}
