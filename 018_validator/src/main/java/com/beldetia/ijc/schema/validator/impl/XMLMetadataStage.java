package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.beldetia.ijc.db.dao.schema.api.IjcUserDto;
import com.beldetia.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.beldetia.ijc.form.api.Form;
import com.beldetia.ijc.form.api.Grid;
import com.beldetia.ijc.form.api.View;
import com.beldetia.ijc.schema.validator.api.AbstractStage;
import com.beldetia.ijc.schema.validator.api.AbstractStep;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.Stage;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.google.common.base.Optional;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeSortInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.impl.util.DtoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stage for parsing and reading XML metadata from an IJC schema (IJC_SCHEMA, IJC_CUSTOM_ITEMS tables).
 * The stage input is a list of 2 mandatory objects:<ul>
 * <li> the IJC schema id String (mandatory)</li>
 * <li> the DatabasePlatform, that should be already connected to the required schema. The stage will
 * not connect to or disconnect from the database.</li>
 * </ul>
 * The stage also produces 2 outputs as, List:<ul> 
 * <li> The DatabasePlatform object received on input, already connected to the DB.</li>
 * <li> The SchemaDto with all the metadata items from the xml blobs loaded into relevant collections, 
 * see {@link SchemaDto}</li></ul> 
 * 
 */
public class XMLMetadataStage extends AbstractStage<List<?>>{
	
	private static final Logger LOG = Logger.getLogger(XMLMetadataStage.class.getName());
	
	/** 
	 * Owner String used when converting legacy calculated fields found in the IJC_SCHEMA table
	 * into {@link IjcCustomItemsDto} objects.
	 */
	public static final String DEFAULT_OWNER = "SchemaValidatorAdmin";

	private IjcMetadataDao ijcMetadataDao;
	private IjcCustomItemsDao ijcCustomItemsDao;
	private IjcItemInventoryDao ijcItemInventoryDao;
	private IjcUserLoginDao ijcUserLoginDao;
	
    /** legacy calculated fields found in the IJC_SCHEMA table */
	private final List<IjcSchemaDtoInfo<AbstractFieldInfo<?>>> legacyCalculatedFields = new ArrayList<>();
	
	private String schemaId;
	private DatabasePlatform platform;
	
	/** all the xml metadata from IJC schema (IJC_SCHEMA, IJC_CUSTOM_ITEMS tables), linking the object
	 * model built from Info classes of IJCS API with the raw DTO's */  
	private SchemaDto schemaDto;
	
	public XMLMetadataStage(String name) {
		super(name);
		initSteps();
	}

	@Override
	public Stage duplicate() {
		// Builds a new stage with its own steps and empty state instead of sharing this stage's
		// fields.
		return new XMLMetadataStage(getName());
	}

	/**
	 * The order of steps matters. ReadSchema hands the grouped IJC_SCHEMA map on as its result
	 * value, which ReadEntities, ReadFields, ReadDatatrees and ReadRelationships read with
	 * getInput. Each of them passes the same map on again. ReadFields must run before
	 * ReadCustomFields, because it fills legacyCalculatedFields, which ReadCustomFields converts.
	 * Only Init and ReadSchema are created as critical.
	 */
	private void initSteps() {
		addStep(new Init("Initialization", true));
		addStep(new ReadSchema("Read XML for schema", true));
		addStep(new ReadEntities("Read XML for all entities", false));
		addStep(new ReadFields("Read XML for all fields", false));
		addStep(new ReadDatatrees("Read XML for all datatrees", false));
		addStep(new ReadRelationships("Read XML for all relationships", false));
		addStep(new ReadScripts("Read XML for schema/datatree scripts", false));
		addStep(new ReadViews("Read XML for all views", false));
		addStep(new ReadCustomFields("Read XML for all custom fields", false));
		addStep(new ReadLists("Read XML for all lists", false));
		addStep(new ReadQueries("Read XML for all queries", false));
		addStep(new ReadUsers("Read all users", false));
		addStep(new ReadDatatreeSorts("Read XML for all datatree sorts", false));
	}

	@Override
	public StageResult execute() {
		// input
		var params = getInput();
		// The input order is fixed: index 0 is the schema id and index 1 is the connected
		// platform. Any other order throws ClassCastException.
		schemaId = (String) params.get(0);
		platform = (DatabasePlatform) params.get(1);
		// create result object, which will be populated in the steps 
		schemaDto = new SchemaDto();
		List<StepResult> results = new ArrayList<>();			
		// run all the steps
		ElementResult.Type type = runSteps(results);
		// Relies on runSteps having added at least one result. The last result is the one passed
		// to getResultMessage.
		StepResult lastResult = results.get(results.size() - 1);
		String message = getResultMessage(type, lastResult, "XML metadata is valid", "XML metadata is not valid");
		// List.of rejects null elements, so a null platform throws here.
		return new SimpleStageResult(type, message, List.of(platform, schemaDto), results);
	}
	
	private class Init extends AbstractStep{
		public Init(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			// Every DAO is bound to the platform received as input. This stage neither connects
			// nor disconnects it.
			ijcMetadataDao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
			ijcCustomItemsDao = IjcSchemaDaoFactory.getInstance().createIjcCustomItemsDao(platform);
			ijcItemInventoryDao = IjcSchemaDaoFactory.getInstance().createIjcItemInventoryDao(platform);
			ijcUserLoginDao = IjcSchemaDaoFactory.getInstance().createIjcUserLoginDao(platform);
			return SimpleStepResult.successResult("Initialization was successful", null);
		}
	}
	
	/** 
	 * Read the SCHEMA type IJC_SCHEMA entry into SchemaDto.schema
	 */
	private class ReadSchema extends AbstractStep{
		public ReadSchema(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			// read all IJC_SCHEMA dto's, linked to this schema.id by schemaId, grouped by item type
			Map<String, List<IjcSchemaDto>> items = ijcMetadataDao.getAllIJCSchemaItems(schemaId);
					
			// IJC_SCHEMA rows arrive grouped by item type. Exactly one SCHEMA row is required;
			// finding none or several both fail the step.
			List<IjcSchemaDto> schemas = items.get("SCHEMA");
			if(schemas == null || schemas.isEmpty()) {  
				return SimpleStepResult.failResult("Schema with id " + schemaId + " not found", schemas);
			} else if(schemas.size() > 1) {
				return SimpleStepResult.failResult("Expected only one schema for id " + schemaId, schemas);
			}
			
			// exactly one schema found
			IjcSchemaDto dto = schemas.get(0);
			String xml = dto.getData();
			SchemaInfo schema = InfoUtils.unmarshall(xml, SchemaInfo.class);
			
			if(schema == null) {
				return SimpleStepResult.failResult("Could not read schema from xml:\n" + xml, schema);
			}
			
			schemaDto.schema = new IjcSchemaDtoInfo<>(dto, schema);
			// The whole grouped map becomes the value passed to the following steps, not just the
			// schema row.
			return SimpleStepResult.successResult("Schema was read correctly", items);
		}
		
	}
	
	/** 
	 * Read all ENTITY type IJC_SCHEMA entries
	 * SchemaDto.entities member list of {@link AbstractEntityInfo} should be produced
	 */
	private class ReadEntities extends AbstractStep<Map<String, List<IjcSchemaDto>>>{
		public ReadEntities(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = getInput();
			List<IjcSchemaDto> entities = items.get("ENTITY");
			
			if(entities == null || entities.isEmpty()) { 
				return SimpleStepResult.failResult("No entities found", items);
			}
			
			final String defaultSchema = platform.getDefaultSchemaName();
			List<IjcSchemaDtoInfo<AbstractEntityInfo<?,?>>> validEntities = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(entities.size());
			int check = 0;
			for(IjcSchemaDto entityDto : entities) {
				// The counter advances before any continue, so every row reports its check whether
				// or not it can be read. With 3 entities where the second fails to parse, checks
				// 1, 2 and 3 are reported and validEntities holds 2.
				check++;
				String xml = entityDto.getData();
				Class<? extends AbstractEntityInfo> entityClass = DtoUtils.getInfo(AbstractEntityInfo.class, entityDto.getImplType());
				AbstractEntityInfo<?, ?> entity = InfoUtils.unmarshall(xml, entityClass);
				if(entity == null) {
					// An unreadable entity is recorded and skipped, and the remaining rows are
					// still read.
					listResult.addResult(ElementResult.Type.FAILURE, "Could not read entity from xml:\n" + xml);								
					finishedCheck(check);
					continue;
				}
				
				// entities without a schema name get the platform's default schema name,
				// except on MySQL
				if(entity instanceof EntityInfo ei &&
						(ei.getSchemaName() == null && platform.getDBInfo().getDBType() != DBType.MYSQL)) {
					ei.setSchemaName(defaultSchema);
				}
				
				validEntities.add(new IjcSchemaDtoInfo<>(entityDto, entity));
				finishedCheck(check);
			}
			schemaDto.entities = validEntities;
			// Passes the map on unchanged so the next step can pick out its own item type.
			listResult.setValue(items);
			return listResult;
		}
		
	}
	
	/** 
	 * Read all FIELD type IJC_SCHEMA entries
	 * SchemaDto.fields member list of {@link AbstractFieldInfo} could be produced. Legacy CalculatedFields
	 * are excluded from this list, added to {@link #legacyCalculatedFields} instead
	 */
	private class ReadFields extends AbstractStep<Map<String, List<IjcSchemaDto>>>{
		public ReadFields(String name, boolean critical) {
			super(name, critical);
		}
		
		@Override
		public StepResult execute() {
			var items = getInput();
			List<IjcSchemaDto> fields = items.get("FIELD");
			
			if(fields == null || fields.isEmpty()) { 
				return SimpleStepResult.failResult("No fields found", items);
			}
			
			List<IjcSchemaDtoInfo<AbstractFieldInfo<?>>> validFields = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(fields.size());
			int check = 0;
			for(IjcSchemaDto fieldDto : fields) {
				check++;
				String implType = fieldDto.getImplType();
				String xml = fieldDto.getData();
				Class<? extends AbstractFieldInfo> fieldClass = DtoUtils.getInfo(AbstractFieldInfo.class, implType);
				AbstractFieldInfo<?> field = InfoUtils.unmarshall(xml, fieldClass);
				if(field == null) {
					listResult.addResult(ElementResult.Type.FAILURE, "Could not read field from xml:\n" + xml);								
					finishedCheck(check);
					continue;
				}
				
				// legacy object model CalculatedField
				if(DBImplConstants.isCalculatedField(implType)) { 
					legacyCalculatedFields.add(new IjcSchemaDtoInfo<>(fieldDto, field));
					var msg = "Calculated field '" + field.getName() + "', id " + field.getId() + 
							" stored in IJC_SCHEMA instead of IJC_CUSTOM_ITEMS table";
					listResult.addResult(ElementResult.Type.WARNING, msg);
					finishedCheck(check);
					continue;
				}

				// generic field
				validFields.add(new IjcSchemaDtoInfo<>(fieldDto, field));
				finishedCheck(check);
			}
			schemaDto.fields = validFields;
			
			listResult.setValue(items);
			return listResult;
		}
		
	}
	
	/** 
	 * Read all DATATREE type IJC_SCHEMA entries
	 * SchemaDto.datatrees member list of {@link DataTreeInfo} could be produced
	 */
	private class ReadDatatrees extends AbstractStep<Map<String, List<IjcSchemaDto>>>{
		public ReadDatatrees(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = getInput();
			List<IjcSchemaDto> datatrees = items.get("DATATREE");
			
			if(datatrees == null || datatrees.isEmpty()) { 
				return SimpleStepResult.failResult("No datatrees found", items);
			}
			
			List<IjcSchemaDtoInfo<DataTreeInfo>> validDatatrees = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(datatrees.size());
			int check = 0;
			for(IjcSchemaDto datatreeDto : datatrees) {
				check++;
				String xml = datatreeDto.getData();
				DataTreeInfo datatree = InfoUtils.unmarshall(xml, DataTreeInfo.class);
				if(datatree == null) {
					listResult.addResult(ElementResult.Type.FAILURE, "Could not read datatree from xml:\n" + xml);								
					finishedCheck(check);
					continue;
				}
				
				validDatatrees.add(new IjcSchemaDtoInfo<>(datatreeDto, datatree));
				finishedCheck(check);
			}
			schemaDto.datatrees = validDatatrees;
			
			listResult.setValue(items);
			return listResult;
		}
		
	}
	
	/** 
	 * Read all RELATIONSHIP type IJC_SCHEMA entries
	 * SchemaDto.relationships member list of {@link RelationshipInfo} could be produced
	 */
	private class ReadRelationships extends AbstractStep<Map<String, List<IjcSchemaDto>>>{
		public ReadRelationships(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = getInput();
			List<IjcSchemaDto> relationships = items.get("RELATIONSHIP");
			
			if(relationships == null || relationships.isEmpty()) { 
				// Relationships are optional, so finding none is a success. The result carries no
				// value, and none of the later steps reads an input value.
				return SimpleStepResult.successResult("No relationships found", null);
			}
			
			List<IjcSchemaDtoInfo<RelationshipInfo>> validRelationships = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			final String defaultSchema = platform.getDefaultSchemaName();
			
			setChecksTotal(relationships.size());
			int check = 0;
			for(IjcSchemaDto relDto : relationships) {
				check++;
				// Relationships are read through DtoUtils rather than InfoUtils. A null result
				// counts as unreadable.
				RelationshipInfo rel = DtoUtils.getRelationship(relDto);
				if(rel == null) {
					listResult.addResult(ElementResult.Type.FAILURE, "Could not read relationship from xml:\n" + relDto.getData());								
					finishedCheck(check);
					continue;
				}
				// The returned relationship replaces the one read, so the schema name adjustment
				// is kept.
				rel = DtoUtils.fixSchemaNameForRelationship(rel, defaultSchema);
				validRelationships.add(new IjcSchemaDtoInfo<>(relDto, rel));
				finishedCheck(check);
			}
			schemaDto.relationships = validRelationships;
			
			listResult.setValue(items);
			return listResult;
		}
		
	}
	
	/** 
	 * Read all SCRIPT type IJC_CUSTOM_ITEMS entries
	 * SchemaDto.scripts member list of {@link ScriptInfo} could be produced
	 */
	private class ReadScripts extends AbstractStep{
		public ReadScripts(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = ijcCustomItemsDao.getCustomItemsForAllUsers(schemaId, "SCRIPT", true);
			if(items == null || items.isEmpty()) {
				return SimpleStepResult.successResult("No scripts found", null);
			}
			List<IjcCustomItemsDto> scripts = new ArrayList<>();
			// The map's lists are merged into one, so items from every group are checked together.
			for(List<IjcCustomItemsDto> value : items.values()) {
				scripts.addAll(value);
			}
			List<IjcCustomItemsDtoInfo<ScriptInfo>> validScripts = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(scripts.size());
			int check = 0;
			for(IjcCustomItemsDto scriptDto : scripts) {
				check++;
				ScriptInfo script = DtoUtils.buildUserItemFromDTO(scriptDto, ScriptInfo.builder()); 
				String config = script.getConfig();
				// isBlank also treats a config that contains only whitespace as empty.
				if(config == null || config.isBlank()) {
					listResult.addResult(ElementResult.Type.FAILURE, 
							"Script '" + script.getName() + "', id " + script.getId() + " is empty");
					finishedCheck(check);
					continue;
				}
				validScripts.add(new IjcCustomItemsDtoInfo<>(scriptDto, script));
				finishedCheck(check);
			}
			schemaDto.scripts = validScripts;
			return listResult;
		}
	}
	
	/** 
	 * Read all VIEW type IJC_CUSTOM_ITEMS entries
	 * SchemaDto.views member list of {@link ViewConfigInfo} could be produced
	 */
	private class ReadViews extends AbstractStep{
		public ReadViews(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = ijcCustomItemsDao.getCustomItemsForAllUsers(schemaId, "VIEW", true);
			if(items == null || items.isEmpty()) {
				// Unlike scripts, lists and queries, finding no views fails the step.
				return SimpleStepResult.failResult("No views found", null);
			}
			List<IjcCustomItemsDto> views = new ArrayList<>();
			for(List<IjcCustomItemsDto> value : items.values()) {
				views.addAll(value);
			}
			List<IjcCustomItemsDtoInfo<ViewConfigInfo>> validViews = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(views.size());
			int check = 0;
			for(IjcCustomItemsDto viewDto : views) {
				check++;
				ViewConfigInfo viewInfo = DtoUtils.buildUserItemFromDTO(viewDto, ViewConfigInfo.builder());
				boolean isGrid = DBImplConstants.isGridView(viewInfo.getImplType());
				String config = viewInfo.getConfig();
				
				View o;
				try {
					// The impl type chooses between the grid loader and the form loader. Any
					// exception from either one marks only this view as failed and is logged at
					// INFO level with its stack trace.
					o = isGrid ? Grid.load(config) : Form.load(config);
				}catch(Exception ex) {
					String msg = "Could not read view '" + viewInfo.getName() + "', id " + viewInfo.getId() + " from xml\n" +
							"    Exception: " + ex.getClass().getName() + " - " + ex.getMessage();
					listResult.addResult(ElementResult.Type.FAILURE, msg);
					LOG.log(Level.INFO, msg, ex);
					finishedCheck(check);
					continue;
				}
				// The loaded View travels with the item in schemaDto.views.
				validViews.add(new IjcCustomItemsDtoInfo<>(viewDto, viewInfo).setView(o));
				finishedCheck(check);				
			}
			schemaDto.views = validViews;
			return listResult;
		}
	}
	
	/** 
	 * Read all FIELD type IJC_CUSTOM_ITEMS entries
	 * SchemaDto.customFields member list of {@link AbstractFieldInfo} could be produced.
	 * Together with the legacy CalculatedFields appearing in member {@link #legacyCalculatedFields}.
 	 */
	private class ReadCustomFields extends AbstractStep{
		public ReadCustomFields(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = ijcCustomItemsDao.getCustomItemsForAllUsers(schemaId, "FIELD", true);
			// The step continues when only legacy calculated fields exist, so they are still
			// converted even if IJC_CUSTOM_ITEMS holds no FIELD rows.
			if(items.isEmpty() && legacyCalculatedFields.isEmpty()) {
				return SimpleStepResult.successResult("No custom fields found", null);
			}
			
			// unmarshall items read from IJC_CUSTOM_ITEMS to field objects
			List<IjcCustomItemsDto> customFields = new ArrayList<>();
			for(List<IjcCustomItemsDto> value : items.values()) {
				customFields.addAll(value);
			}
			List<IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> validCustomFields = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			// Both sources share one progress range, with legacy items counted first. With 2
			// legacy fields and 3 custom rows the total is 5: legacy checks report 1 and 2, and
			// custom rows report 3 to 5.
			setChecksTotal(legacyCalculatedFields.size() + customFields.size());
			int check = 0;
			
			// transform legacy CalculatedFields into IjcCustomItemsDto
			for(IjcSchemaDtoInfo<AbstractFieldInfo<?>> dtoInfo: legacyCalculatedFields) {
				check++;
				IjcSchemaDto dto = dtoInfo.dto;
				AbstractFieldInfo<?> fieldInfo = dtoInfo.info;
				Date now = new Date();
				IjcCustomItemsDto fieldDto = new IjcCustomItemsDto(
						dto.getSchemaId(),
						dto.getParentId(),
						dto.getItemId(),
						fieldInfo.getName(),
						fieldInfo.getDescription(),
						dto.getGenericType(),
						dto.getImplType(),
						0,
						dto.getData(),
						0,
						99,
						DEFAULT_OWNER,
						DEFAULT_OWNER,
						DEFAULT_OWNER,
						now,
						now);
				// same values saved into object model
				fieldInfo.setOwner(DEFAULT_OWNER);
				fieldInfo.setSharing(99);
				validCustomFields.add(new IjcCustomItemsDtoInfo<>(fieldDto, fieldInfo));
				finishedCheck(check);
			}
			
			// modern CustomFields
			for(IjcCustomItemsDto fieldDto: customFields) {
				check++;
				Optional<String> contents = fieldDto.getContents();
				// An absent Optional becomes null, and the row is then recorded as having empty
				// XML.
				String content = contents.isPresent()? contents.get() : null;
				if(content == null) {
					listResult.addResult(ElementResult.Type.FAILURE, 
							"Custom field '" + fieldDto.getName().orNull() + "', id " + fieldDto.getId() + 
							" has empty XML content");
					finishedCheck(check);
					continue;
				}
				// unmarshall xml blob into object model
				Class<? extends AbstractFieldInfo> fieldClass = DtoUtils.getInfo(AbstractFieldInfo.class, fieldDto.getImplType());
				AbstractFieldInfo<?> fieldInfo = InfoUtils.unmarshall(content, fieldClass);
				if(fieldInfo == null) {
					listResult.addResult(ElementResult.Type.FAILURE, 
							"Could not read custom field '" + fieldDto.getName().orNull() + "', id " + fieldDto.getId() + 
							" from xml:\n    " + content);
					finishedCheck(check);
					continue;
				}
				// copy owner and sharing from the dto into the object model
				fieldInfo.setOwner(fieldDto.getOwnerName());
				fieldInfo.setSharing(fieldDto.getSharing());
				validCustomFields.add(new IjcCustomItemsDtoInfo<>(fieldDto, fieldInfo));
				finishedCheck(check);
			}			
			schemaDto.customFields = validCustomFields;
			return listResult;
		}
	}
	
	/** 
	 * Read all LIST type IJC_CUSTOM_ITEMS entries
	 * SchemaDto.lists member list of {@link ListInfo} could be produced
	 */
	private class ReadLists extends AbstractStep{
		public ReadLists(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = ijcCustomItemsDao.getCustomItemsForAllUsers(schemaId, "LIST", true);
			if(items == null || items.isEmpty()) {
				return SimpleStepResult.successResult("No lists found", null);
			}
			List<IjcCustomItemsDto> lists = new ArrayList<>();
			for(List<IjcCustomItemsDto> value : items.values()) {
				lists.addAll(value);
			}
			List<IjcCustomItemsDtoInfo<ListInfo>> validLists = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(lists.size());
			int check = 0;
			for(IjcCustomItemsDto listDto : lists) {
				check++;
				ListInfo listInfo = DtoUtils.buildUserItemFromDTO(listDto, ListInfo.builder()); 
				String data = listInfo.getPayload();
				// Uses the same blank check as scripts, applied here to the payload.
				if(data == null || data.isBlank()) {
					listResult.addResult(ElementResult.Type.FAILURE, 
							"List '" + listInfo.getName() + "', id " + listInfo.getId() + " is empty");
					finishedCheck(check);
					continue;
				}
				
				validLists.add(new IjcCustomItemsDtoInfo<>(listDto, listInfo));
				finishedCheck(check);
			}
			schemaDto.lists = validLists;
			return listResult;
		}
	}
	
	/** 
	 * Read all QUERY type IJC_CUSTOM_ITEMS entries
	 * SchemaDto.queries member list of {@link QueryInfo} could be produced
	 */
	private class ReadQueries extends AbstractStep{
		public ReadQueries(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var items = ijcCustomItemsDao.getCustomItemsForAllUsers(schemaId, "QUERY", true);
			if(items == null || items.isEmpty()) {
				return SimpleStepResult.successResult("No queries found", null);
			}
			List<IjcCustomItemsDto> queries = new ArrayList<>();
			for(List<IjcCustomItemsDto> value : items.values()) {
				queries.addAll(value);
			}
			List<IjcCustomItemsDtoInfo<QueryInfo>> validQueries = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(queries.size());
			int check = 0;
			for(IjcCustomItemsDto queryDto : queries) {
				check++;
				QueryInfo queryInfo = DtoUtils.buildUserItemFromDTO(queryDto, QueryInfo.builder()); 
				String expression = queryInfo.getPayload();
				if(expression == null || expression.isBlank()) {
					listResult.addResult(ElementResult.Type.FAILURE, 
							"Query '" + queryInfo.getName() + "', id " + queryInfo.getId() + " is empty");
					finishedCheck(check);
					continue;
				}
				validQueries.add(new IjcCustomItemsDtoInfo<>(queryDto, queryInfo));
				finishedCheck(check);
			}
			schemaDto.queries = validQueries;
			return listResult;
		}
	}
	
	/** 
	 * Read all user logins of the schema
	 * SchemaDto.users data could be read
	 */
	private class ReadUsers extends AbstractStep{
		public ReadUsers(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			var logins = ijcUserLoginDao.getAllLogins(schemaId);
			// Assigned before the emptiness check, so an empty list is kept even when the step
			// fails.
			schemaDto.users = logins;
			if(logins.isEmpty()) {
				return SimpleStepResult.failResult("No users found for schema id " + schemaId, null);
			}
			String message = "Users read for schema id " + schemaId;
			return SimpleStepResult.successResult(message, null);
		}
	}
	
	/** 
	 * Read all DATATREE_PERSISTED_SORT item inventory entries
	 * SchemaDto.datatreeSorts member list of {@link DataTreeSortInfo} could be produced
	 */
	private class ReadDatatreeSorts extends AbstractStep{
		public ReadDatatreeSorts(String name, boolean critical) {
			super(name, critical);
		}

		@Override
		public StepResult execute() {
			List<? extends IjcItemInventoryDto> dataTreeSortInfos = ijcItemInventoryDao.
					getUserInventoryForType(schemaId, "DATATREE_PERSISTED_SORT");
			if(dataTreeSortInfos.isEmpty()) {
				return SimpleStepResult.successResult("No datatree sorts found", null);
			}
			List<IjcItemInventoryDtoInfo<DataTreeSortInfo>> validDatatreeSorts = new ArrayList<>();
			ListStepResult listResult = new ListStepResult();
			
			setChecksTotal(dataTreeSortInfos.size());
			int check = 0;
			
			for(IjcItemInventoryDto sortDto : dataTreeSortInfos) {
				check++;
				String xml = sortDto.getData();
				DataTreeSortInfo sortInfo = InfoUtils.unmarshall(xml, DataTreeSortInfo.class);
				if(sortInfo == null) {
					// The message gives both the datatree id and the owner to identify the entry.
					listResult.addResult(ElementResult.Type.FAILURE,
							"Could not read Datatree Sort for datatree id " + sortDto.getItemId() + " for user " +
							"'" + sortDto.getOwner() + "' from xml:\n    " + xml);
					finishedCheck(check);
					continue;
				}
				validDatatreeSorts.add(new IjcItemInventoryDtoInfo<>(sortDto, sortInfo));
				finishedCheck(check);
			}
			schemaDto.datatreeSorts = validDatatreeSorts;
			return listResult;
		}
	}

	/**
	 * Tuple coupling an {@link IjcSchemaDto} with the object read from its XML blob.
	 */
	public static class IjcSchemaDtoInfo<T extends ItemPersistentInfo>{
		/** DTO/DB entity */
		public final IjcSchemaDto dto;
		/** objImpl/XML blob */
		public final T info;
		public IjcSchemaDtoInfo(IjcSchemaDto dto, T info) {
			this.dto = dto;
			this.info = info;
		}
	}

	/** 
	 * Same as {@link IjcSchemaDtoInfo}, but for {@link IjcCustomItemsDto} and {@link ItemPersistentInfo}
	 */
	public static class IjcCustomItemsDtoInfo<T extends ItemPersistentInfo>{
		/** DTO/DB entity */
		public final IjcCustomItemsDto dto;
		/** objImpl/XML blob */
		public final T info;
		/** loaded view, for {@link ViewConfigInfo} items only */
		public View view = null;
		
		public IjcCustomItemsDtoInfo(IjcCustomItemsDto dto, T info) {
			this.dto = dto;
			this.info = info;
		}

		/**
		 * Returns this so the call can be chained onto the constructor.
		 */
		public IjcCustomItemsDtoInfo<T> setView(View view) {
			this.view = view;
			return this;
		}
	}

	/** 
	 * Same as {@link IjcSchemaDtoInfo}, but for {@link IjcItemInventoryDto} and {@link DataTreeSortInfo}
	 */
	public static class IjcItemInventoryDtoInfo<T extends DataTreeSortInfo>{
		/** DTO/DB entity */
		public final IjcItemInventoryDto dto;
		/** objImpl/XML blob */
		public final T info;
		
		public IjcItemInventoryDtoInfo(IjcItemInventoryDto dto, T info) {
			this.dto = dto;
			this.info = info;
		}
	}

	/** 
	 * Collection of all metadata elements parsed from the IJC_SCHEMA and IJC_CUSTOM_ITEMS tables,
	 * together with the users and datatree sorts of the schema.
	 */
	public static class SchemaDto{
		public IjcSchemaDtoInfo<SchemaInfo> schema;
		public List<IjcSchemaDtoInfo<AbstractEntityInfo<?,?>>> entities;
		public List<IjcSchemaDtoInfo<AbstractFieldInfo<?>>> fields;
		public List<IjcSchemaDtoInfo<DataTreeInfo>> datatrees;
		public List<IjcSchemaDtoInfo<RelationshipInfo>> relationships;
		public List<IjcCustomItemsDtoInfo<ScriptInfo>> scripts;
		public List<IjcCustomItemsDtoInfo<ViewConfigInfo>> views;
		public List<IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> customFields;
		public List<IjcCustomItemsDtoInfo<ListInfo>> lists;
		public List<IjcCustomItemsDtoInfo<QueryInfo>> queries;
		public List<? extends IjcUserDto> users;
		public List<IjcItemInventoryDtoInfo<DataTreeSortInfo>> datatreeSorts;
		
		/**
		 * users is left null here, unlike the lists, until ReadUsers assigns it.
		 */
		public SchemaDto() {
			entities = new ArrayList<>();
			fields= new ArrayList<>();
			datatrees= new ArrayList<>();
			relationships = new ArrayList<>();
			scripts= new ArrayList<>();
			views= new ArrayList<>();
			customFields= new ArrayList<>();
			lists= new ArrayList<>();
			queries= new ArrayList<>();
			datatreeSorts = new ArrayList<>();
		}
		
		/**
		 * Finds all fields of an entity with entityId in this SchemaDto.
		 * @param entityId - id of the entity
		 * @return ids of the fields and custom fields belonging to this entity
		 */
		public List<String> findEntityFieldIds(String entityId) {
			List<String> fieldIds = new ArrayList<>();
			
			// Fields from IJC_SCHEMA contribute their item id, and custom fields contribute their
			// dto id. Legacy calculated fields are found through customFields, since ReadFields
			// keeps them out of fields. A null entityId throws NullPointerException.
			for(IjcSchemaDtoInfo<AbstractFieldInfo<?>> fld : fields) {
				if(entityId.equals(fld.dto.getParentId())) {
					fieldIds.add(fld.dto.getItemId());
				}
			}
			
			for(IjcCustomItemsDtoInfo<AbstractFieldInfo<?>> fld : customFields) {
				if(entityId.equals(fld.dto.getParentId())) {
					fieldIds.add(fld.dto.getId());
				}
			}
			
			return fieldIds;
		}
	}

	/** finds the item with the given id, or null if there is none */
	public static <T extends ItemPersistentInfo> T findItem(Collection<T> items, String id) {
		// A linear scan that returns the first match. An empty collection or no match gives null,
		// and an item with a null id throws NullPointerException.
		for(T item : items) {
			if(item.getId().equals(id)) {
				return item;
			}
		}
		
		return null;
	}

}
