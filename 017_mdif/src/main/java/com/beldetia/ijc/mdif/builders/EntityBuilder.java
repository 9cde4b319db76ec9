/*
 * Creates an entity in a schema, or takes an existing one, and adds queued fields to it. add*
 * methods queue a field and return this builder, while build* methods return the field's own
 * builder for further settings; fields are built in queue order. buildEntity first creates the
 * entity when none was given, under a schema lock, then takes a separate lock on the entity to
 * build each field, recording results by name for getField. The structure and cartridge flags
 * decide which kind of entity is created.
 */
package com.beldetia.ijc.mdif.builders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Creates an entity and its fields.
 */
public final class EntityBuilder {

	/**
	 * Plain entity: structure and cartridge are both false.
	 */
	public static EntityBuilder newStandardEntity(DFSchema schema, String entityName) {
		return new EntityBuilder(schema, entityName, false, null);
	}

	/**
	 * Structure entity without the cartridge attempt; created through
	 * DFEntities.createJChemEntity.
	 */
	public static EntityBuilder newJChemEntity(DFSchema schema, String entityName) {
		return new EntityBuilder(schema, entityName, true, null);
	}
	/**
	 * Sets both structure and cartridge, so creation tries a cartridge entity type first and falls
	 * back to createJChemEntity when none is offered.
	 */
	public static EntityBuilder newCartridgeEntity(DFSchema schema, String entityName) {
		return new EntityBuilder(schema, entityName, true, null, true);
	}

	/**
	 * Use this if you want to add fields to an existing entity.
	 * 
	 * @param schema
	 *            the schema containing the entity
	 * @param entityName
	 *            name of the existing entity
	 * @return a builder for the existing entity
	 */
	public static EntityBuilder buildEntity(DFSchema schema, String entityName) {
		// The entity must already exist; passing it to the constructor makes buildEntity skip
		// creation, the structure flag is taken from the entity, and cartridge stays false.
		DFEntity entity = (DFEntity) schema.getEntities().findItemByName(entityName);
		return new EntityBuilder(entity.getSchema(), entity.getName(),
				DFEntities.isJChemEntity(entity), entity);
	}

	private final DFSchema schema;
	private final boolean structure;
	private final boolean cartridge;
	private final String name;
	/**
	 * Null until supplied or created; once set, buildEntity reuses it instead of creating one.
	 */
	private DFEntity entity;
	private final List<FieldBuilder> fields = Lists.newArrayList();
	/**
	 * Filled by buildEntity; a later field with the same name replaces the earlier entry.
	 */
	private final Map<String, DFField> nameToField = Maps.newHashMap();
	/**
	 * Consulted only when the entity is created here, so it has no effect for an entity supplied
	 * through buildEntity(schema, name).
	 */
	private boolean deleteIfExists = false;

	private EntityBuilder(DFSchema schema, String name, boolean structure, DFEntity entity) {
		this(schema, name, structure, entity, false);
	}
	private EntityBuilder(DFSchema schema, String name, boolean structure, DFEntity entity, boolean cartridge) {
		this.schema = schema;
		this.name = name;
		this.structure = structure;
		this.entity = entity;
		this.cartridge = cartridge;
	}

	/**
	 * Each add* method queues a field with default settings and returns this builder for chaining;
	 * each build* method queues the same kind of FieldBuilder but returns it, so options can be
	 * set before buildEntity runs. Both feed one queue and keep its order.
	 */
	public EntityBuilder addIntField(String fieldName) {
		fields.add(FieldBuilder.intFieldBuilder(this, fieldName));
		return this;
	}

	public FieldBuilder.IntFieldBuilder buildIntField(String fieldName) {
		FieldBuilder.IntFieldBuilder intFieldBuilder = FieldBuilder.intFieldBuilder(this, fieldName);
		fields.add(intFieldBuilder);
		return intFieldBuilder;
	}

	public EntityBuilder addFloatField(String fieldName) {
		fields.add(FieldBuilder.floatFieldBuilder(this, fieldName));
		return this;
	}

	public FieldBuilder.FloatFieldBuilder buildFloatField(String fieldName) {
		FieldBuilder.FloatFieldBuilder floatFieldBuilder = FieldBuilder.floatFieldBuilder(this, fieldName);
		fields.add(floatFieldBuilder);
		return floatFieldBuilder;
	}

	public EntityBuilder addLongField(String fieldName) {
		fields.add(FieldBuilder.longFieldBuilder(this, fieldName));
		return this;
	}

	public FieldBuilder.LongFieldBuilder buildLongField(String fieldName) {
		FieldBuilder.LongFieldBuilder longFieldBuilder = FieldBuilder.longFieldBuilder(this, fieldName);
		fields.add(longFieldBuilder);
		return longFieldBuilder;
	}

	public EntityBuilder addTextField(String fieldName) {
		fields.add(FieldBuilder.textFieldBuilder(this, fieldName));
		return this;
	}

	public FieldBuilder.TextFieldBuilder buildTextField(String fieldName) {
		FieldBuilder.TextFieldBuilder textFieldBuilder = FieldBuilder.textFieldBuilder(this, fieldName);
		fields.add(textFieldBuilder);
		return textFieldBuilder;
	}
	
	public EntityBuilder addBooleanField(String fieldName) {
		fields.add(FieldBuilder.booleanFieldBuilder(this, fieldName));
		return this;
	}
	
	public FieldBuilder.BooleanFieldBuilder buildBooleanField(String fieldName) {
		FieldBuilder.BooleanFieldBuilder booleanFieldBuilder=FieldBuilder.booleanFieldBuilder(this, fieldName);
		fields.add(booleanFieldBuilder);
		return booleanFieldBuilder;
	}
	
	public EntityBuilder addDateField(String fieldName) {
		fields.add(FieldBuilder.dateFieldBuilder(this, fieldName));
		return this;
	}
	
	public FieldBuilder.DateFieldBuilder buildDateField(String fieldName) {
		FieldBuilder.DateFieldBuilder dateFieldBuilder = FieldBuilder.dateFieldBuilder(this, fieldName);
		fields.add(dateFieldBuilder);
		return dateFieldBuilder;
	}
	
	public EntityBuilder addDynamicUrlField(String fieldName) {
		fields.add(FieldBuilder.dynamicUrlFieldBuilder(this, fieldName));
		return this;
	}
	
	public FieldBuilder.DynamicUrlFieldBuilder buildDynamicUrlField(String fieldName) {
		FieldBuilder.DynamicUrlFieldBuilder dynamicUrlFieldBuilder=FieldBuilder.dynamicUrlFieldBuilder(this,fieldName);
		fields.add(dynamicUrlFieldBuilder);
		return dynamicUrlFieldBuilder;
	}
	
	public EntityBuilder addStaticUrlField(String fieldName) {
		fields.add(FieldBuilder.staticUrlFieldBuilder(this, fieldName));
		return this;
	}
	
	public FieldBuilder.StaticUrlFieldBuilder buildStaticUrlField(String fieldName) {
		FieldBuilder.StaticUrlFieldBuilder staticUrlFieldBuilder = FieldBuilder.staticUrlFieldBuilder(this, fieldName);
		fields.add(staticUrlFieldBuilder);
		return staticUrlFieldBuilder;
	}
	
	public EntityBuilder addBinaryField(String fieldName) {
		fields.add(FieldBuilder.binaryFieldBuilder(this, fieldName));
		return this;
	}
	
	public FieldBuilder.BinaryFieldBuilder buildBinaryField(String fieldName) {
		FieldBuilder.BinaryFieldBuilder binaryFieldBuilder = FieldBuilder.binaryFieldBuilder(this,fieldName);
		fields.add(binaryFieldBuilder);
		return binaryFieldBuilder;
	}
	
	public EntityBuilder addTextArrayField(String fieldName) {
		fields.add(FieldBuilder.textArrayFieldBuilder(this, fieldName));
		return this;
	}
	
	public FieldBuilder.TextArrayFieldBuilder buildTextArrayField(String fieldName) {
		FieldBuilder.TextArrayFieldBuilder textArrayFieldBuilder=FieldBuilder.textArrayFieldBuilder(this,fieldName);
		fields.add(textArrayFieldBuilder);
		return textArrayFieldBuilder;
	}
	
	/**
	 * Only a build* form exists for this field kind; the builder is queued before it is returned.
	 */
	public FieldBuilder.ChemTermsFieldBuilder buildChemicalTermsField(String fieldName) {
		FieldBuilder.ChemTermsFieldBuilder chemTermsFieldBuilder = FieldBuilder.chemTermsFieldBuilder(this, fieldName);
		fields.add(chemTermsFieldBuilder);
		return chemTermsFieldBuilder;
	}

	public EntityBuilder deleteIfExists(boolean deleteIfExists) {
		this.deleteIfExists = deleteIfExists;
		return this;
	}

	/**
	 * The two locks are taken one after the other, not nested: createEntity takes and releases a
	 * schema lock, then this method locks the entity for field creation. If a field throws, the
	 * exception propagates after feedback is finished and the lock released, and nameToField keeps
	 * the fields built before it.
	 */
	public DFEntity buildEntity() throws Throwable {
		if (entity == null) {
			entity = createEntity();
		}
		DFLock lock = DIFUtilities.getLockable(entity).obtainLock(MessageFormat.format("Creating fields for entity ''{0}''.", name));
		DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, lock.getReason(), false);
		try {
			for (FieldBuilder fb : fields) {
				DFField field = fb.build(entity, env);
				// Keyed by the name given to the FieldBuilder, which is what getField looks up.
				nameToField.put(fb.getFieldName(), field);
			}
		} catch (Throwable e) {
			throw e;
		} finally {
			env.getFeedback().finish();
			lock.release();
		}
		return entity;
	}

	/**
	 * Returns null before buildEntity has run, or for a name that was never queued.
	 */
	public DFField getField(String name) {
		return nameToField.get(name);
	}
	/**
	 * Locks the whole schema, because adding or removing an entity changes the schema.
	 */
	private DFEntity createEntity() throws AlreadyLockedException, Exception {
		DFLock lock = DIFUtilities.getLockable(schema).obtainLock(MessageFormat.format("Creating entity ''{0}''.", name));
		DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(lock, lock.getReason(), false);
		try {
			// Deletion uses the same lock and environment and runs before creation, so a
			// same-named entity is gone before the new one is made.
			if (deleteIfExists) {
				deleteEntityIfExists(env);
			}
			// structure picks the structure path, which may try a cartridge entity first;
			// otherwise a standard entity is created.
			return structure ? cerateStructure(env) : DFEntities.createStandardEntity(schema, name, env);
		} catch (Exception e) {
			throw e;
		} finally {
			env.getFeedback().finish();
			lock.release();
		}
	}

	/**
	 * The cartridge path is tried only when cartridge is set; a null result, meaning no cartridge
	 * type is offered, falls back to the non-cartridge structure entity.
	 */
	private DFEntity cerateStructure(DFEnvironmentRW env) {
		DFEntity result=null;
		if (this.cartridge) {
			result=createCartrigeEntity(schema, name, env);
			
		}
		if (result==null) {
			result=DFEntities.createJChemEntity(schema, name, env);
		}
		return result; 
	}

	/**
	 * Looks up the entity by this builder's name; when none exists, nothing is done.
	 */
	private void deleteEntityIfExists(DFEnvironmentRW env) {
		DFEntity toDelete = (DFEntity) schema.getEntities().findItemByName(name);
		if (toDelete != null) {
			schema.getEntities().remove(toDelete, true, env);
		}
	}

	
	/**
	 * Creates a JChem cartridge entity with the given name using the default options.
	 * 
	 * @param schema
	 *            a non-null schema
	 * @param name
	 *            name of the new entity
	 * @param env
	 *            a non-null environment
	 * @return the created entity, or null if no cartridge entity type is
	 *         available
	 */
	private static DFEntity createCartrigeEntity(DFSchema schema, String name, DFEnvironmentRW env) {
		// Takes the first new-type offered by the schema's entity collection that has the
		// cartridge capability.
		@SuppressWarnings("unchecked")
		DFNewType<DFEntity> nt = DIFUtilities.findFirstAppropriateNewType(schema.getEntities().getNewTypes(), false,new Class[] { JChemCartridgeStandardCapability.class }, null);
		if (null == nt) {
			return null; // There is no appropriate DFEntity type to create
		}
		DFNewTypeOptions options = nt.getOptions();
		// The options must be of the standard DB entity kind; any other options class raises
		// ClassCastException.
		DFNewTypeWellKnownOptions.NewStandardDBEntity newEntityOptions = (DFNewTypeWellKnownOptions.NewStandardDBEntity) options;
		newEntityOptions.setNewDFItemName(name);
		// The first item returned by create is the new entity, so create must return at least one
		// item.
		return nt.create(env).iterator().next();
	}
}
