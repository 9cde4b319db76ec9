/*
 * Checks a loaded schema description against the database it points to and against its own
 * cross-references: entities, fields, datatrees, relationships, calculated fields, views, lists
 * and queries. execute takes a DatabasePlatform and a SchemaDto from the stage input and stores
 * them in fields that every inner step reads. It then runs the ten steps registered in initSteps,
 * and each step adds FAILURE or SUCCESS lines to its own ListStepResult. The steps share state, so
 * their order matters. SchemaIntegrity fills jchemPropertiesTables for EntityIntegrity, and
 * EntityIntegrity creates schemaValidation.entities and appends synthesized pivot relationships to
 * schemaDto.relationships, which the later relationship, calculated-field and query steps then
 * see. Table, view and column metadata is fetched lazily per schema and cached in maps that
 * duplicate passes on to the copy.
 */
package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.dif.pivot.api.dto.PivotEntityDefinition;
import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldDefinition;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldType;
import com.beldetia.dif.pivot.impl.PivotingRelationship;
import com.beldetia.dif.ws.api.WSOperationHandler;
import com.beldetia.dif.ws.api.dto.WSEntityConfigInfo;
import com.beldetia.dif.ws.api.dto.WSOperationInfo;
import com.beldetia.dif.ws.api.entity.WSEntityHandler;
import com.beldetia.dif.ws.impl.WSOperationImpl;
import com.beldetia.dif.ws.impl.entity.WSEntityImpl;
import com.beldetia.dif.ws.impl.entity.dto.WSEntityInfo;
import com.beldetia.dif.ws.impl.entity.dto.WSFieldInfo;
import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.beldetia.ijc.db.jcc.dif.JCCUtils;
import com.beldetia.ijc.db.jpc.dif.JPCUtils;
import com.beldetia.ijc.db.postgresql.PostgreDBColInfo;
import com.beldetia.ijc.form.api.View;
import com.beldetia.ijc.form.api.util.WidgetUtils;
import com.beldetia.ijc.schema.validator.api.AbstractStage;
import com.beldetia.ijc.schema.validator.api.AbstractStep;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.Stage;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.gson.Gson;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.xml.XMLUtils;
import com.im.df.util.CTFieldType;
import com.im.ijc.scripting.api.Script;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeSortInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SortInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.impl.util.JChemPropertiesData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Schema integrity check.
 */
public class SchemaIntegrityStage extends AbstractStage<List<?>> {

    /**
     * Used only by the web-service entity check, which logs config-parse and handler-lookup
     * failures at INFO together with the exception.
     */
    private static final Logger LOG = Logger.getLogger(SchemaIntegrityStage.class.getName());

    /**
     * Assigned at the start of execute, so the inner steps and the lookup helpers can be used only
     * after execute has begun; before that this field is null.
     */
    private DatabasePlatform platform;
    /**
     * Read by every step. validatePivotEntityInfo also adds relationships to this object, and the
     * same object is returned as part of the stage output.
     */
    private XMLMetadataStage.SchemaDto schemaDto;

    /**
     * Replaced with a fresh instance on each execute, so results from an earlier run do not leak
     * into the next one.
     */
    private SchemaValidationResult schemaValidation;

    /**
     * Cache from schema name to the upper-cased table names in that schema, filled on first use by
     * getSchemaTables. The key may be null when an entity has no schema name, and HashMap accepts
     * a null key.
     */
    private Map<String, List<String>> schemaTables = new HashMap<>();
    /**
     * Same lazy cache as schemaTables, but for database view names. It is filled by
     * getSchemaViews.
     */
    private Map<String, List<String>> schemaViews = new HashMap<>();
    /**
     * Cache from schema name to that schema's table metadata, keyed the way
     * platform.buildTableInfosEager keys it. getTableInfo looks tables up with schema-qualified
     * names.
     */
    private Map<String, Map<String, DBTableInfo>> tableInfos = new HashMap<>();

    /**
     * Upper-cased table names referenced from the property tables. SchemaIntegrity fills it and
     * EntityIntegrity reads it for entities of type DBEntityJChemBase. Being a TreeSet, it is
     * iterated in sorted order, so missing-table failures come out alphabetically.
     */
    private final Set<String> jchemPropertiesTables = new TreeSet<>();

    /**
     * Registers all steps at construction, so a stage built here or by duplicate has the full step
     * list before execute is called.
     */
    public SchemaIntegrityStage(String name) {
        super(name);
        initSteps();
    }

    @Override
    public Stage duplicate() {
        // The copy gets the same name and a fresh step list. The three lookup caches are shared by
        // reference rather than copied, so metadata already read by this stage is reused, and
        // anything either stage caches later is visible to both.
        SchemaIntegrityStage stage = new SchemaIntegrityStage(getName());
        // copy already analyzed data
        stage.schemaTables = this.schemaTables;
        stage.schemaViews = this.schemaViews;
        stage.tableInfos = this.tableInfos;
        return stage;
    }

    /**
     * Each step is registered with critical set to false. The order carries data dependencies:
     * property-table names come from the first step, schemaValidation.entities and the pivot
     * relationships come from the second, and later steps read both.
     */
    private void initSteps() {
        addStep(new SchemaIntegrity("Schema integrity", false));
        addStep(new EntityIntegrity("Entity integrity", false));
        addStep(new FieldIntegrity("Field integrity", false));
        addStep(new DatatreeIntegrity("Datatree integrity", false));
        addStep(new RelationshipIntegrity("Relationship integrity", false));
        addStep(new RelationshipDependencies("Relationship dependencies", false));
        addStep(new CalcFieldIntegrity("Calculated field integrity", false));
        addStep(new ViewIntegrity("View integrity", false));
        addStep(new ListIntegrity("List integrity", false));
        addStep(new QueryIntegrity("Query integrity", false));
    }

    /**
     * Returns the cached list, or on the first request per schema asks the platform for all table
     * names and upper-cases them with Locale.US. Callers must also upper-case the name they search
     * for. For example, a table reported as "Compounds" is stored as "COMPOUNDS".
     */
    private List<String> getSchemaTables(String schema) {
        List<String> tables = schemaTables.get(schema);
        if (tables == null) {
            tables =
                    Arrays.stream(platform.getTableNames(schema)).
                    map(t -> t.toUpperCase(Locale.US)).collect(Collectors.toList());
            schemaTables.put(schema, tables);
        }
        return tables;
    }

    /**
     * Same lazy pattern as getSchemaTables, applied to view names. Entries are upper-cased with
     * Locale.US so that contains checks are case-insensitive.
     */
    private List<String> getSchemaViews(String schema) {
        List<String> views = schemaViews.get(schema);
        if (views == null) {
            views =
                    Arrays.stream(platform.getViewNames(schema)).
                    map(t -> t.toUpperCase(Locale.US)).collect(Collectors.toList());
            schemaViews.put(schema, views);
        }
        return views;
    }

    /**
     * On the first call for a schema, builds metadata for every table in it with no progress
     * feedback and caches the whole map. schemaTable must be the schema-qualified form produced by
     * SchemaQualifiedName.schemaPlusTable. The method returns null when no table of that name was
     * found.
     */
    private DBTableInfo getTableInfo(String schema, String schemaTable) {
        Map<String, DBTableInfo> table2ti = tableInfos.get(schema);
        if (table2ti == null) {
            table2ti = platform.buildTableInfosEager(schema, DFFeedback.DEV_NULL);
            tableInfos.put(schema, table2ti);
        }
        DBTableInfo ti = table2ti.get(schemaTable);
        return ti;
    }

    @Override
    public StageResult execute() {
        // The input list is positional: index 0 must be the DatabasePlatform and index 1 the
        // SchemaDto. Other content fails with a ClassCastException before any step runs.
        List<?> params = getInput();
        platform = (DatabasePlatform) params.get(0);
        schemaDto = (XMLMetadataStage.SchemaDto) params.get(1);
        schemaValidation = new SchemaValidationResult();

        List<StepResult> results = new ArrayList<>();
        // runSteps fills results and returns the overall type. Its last StepResult is passed to
        // getResultMessage together with the success and failure texts.
        ElementResult.Type type = runSteps(results);

        StepResult lastResult = results.get(results.size() - 1);

        // The data source is closed only after all steps have finished, because the steps query
        // the database through platform. Only a BaseDataSource is closed, and an SQLException on
        // close does not change the outcome.
        if (platform.getDataSource() instanceof BaseDataSource bds) {
            try {
                bds.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        String message = getResultMessage(type, lastResult, "Schema items are valid", "Schema items are not valid");
        // The output carries the schema DTO, which may now include synthesized pivot
        // relationships, together with the per-entity validation result for later stages.
        return new SimpleStageResult(type, message, List.of(schemaDto, schemaValidation), results);
    }

    /**
     * Contains results of schema integrity.
     */
    public static class SchemaValidationResult {

        /**
         * Null until EntityIntegrity runs on a non-empty entity list. After that it holds one
         * EntityValidation per entity, in schema order, including entities that failed the
         * primary-key or ID-field checks.
         */
        public List<EntityValidation> entities;

    }

    /**
     * Validation result of a single entity.
     */
    public static class EntityValidation {

        public String id;
        /**
         * A Boolean rather than a boolean so that "not checked" stays null. It is set only for
         * EntityInfo entities of table type TABLE or VIEW that got past the type, name and schema
         * checks.
         */
        public Boolean tableOrViewExists;

        public EntityValidation(String id) {
            this.id = id;
        }

    }

    /**
     * Cross-checks the default schema and the property tables: every table the properties name
     * must exist, and every structure table in the database must be named by some property.
     */
    private class SchemaIntegrity extends AbstractStep<Void> {

        public SchemaIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // A null default schema means the platform has no schema concept. That disables schema
            // filtering of the property tables and changes how getTable splits property keys.
            String defaultSchema = platform.getDefaultSchemaName();
            boolean hasDbSchema = (defaultSchema != null);

            ListStepResult listResult = new ListStepResult();

            // The default-schema check runs only when the platform lists schema names. A null
            // default schema matches none of them and is reported as not found.
            List<String> schemaNames = platform.getSchemaNames();
            if (schemaNames != null && !schemaNames.isEmpty()) {
                // check default schema
                if (!schemaExists(schemaNames, defaultSchema)) {
                    listResult.addResult(ElementResult.Type.FAILURE, "Default schema " + defaultSchema + " not found in DB");
                }
            }

            List<SchemaQualifiedName> jchemPropTables = new ArrayList<>();
            // When schemas exist, only property tables in the default schema are used, compared
            // case-insensitively. Without schemas, every property table is used.
            Set<String> propTableNames = platform.getJChemPropertyTableNames();
            for (String propTableName : propTableNames) {
                SchemaQualifiedName sqn = SchemaQualifiedName.valueOf(propTableName);
                if (!hasDbSchema || sqn.getSchema().equalsIgnoreCase(defaultSchema)) {
                    jchemPropTables.add(sqn);
                }
            }

            // read jchem properties from all property tables
            Map<String, String> allPropTableData = new HashMap<>();
            for (SchemaQualifiedName jchemPropTable : jchemPropTables) {
                JChemPropertiesData jpd = JChemPropertiesData.get(platform.getDataSource(), jchemPropTable);
                Map<? extends String, ? extends String> propTableData = jpd.getProperties();
                allPropTableData.putAll(propTableData);
            }

            // parse properties
            List<String> prefixes = List.of("table.", "idxtable.");
            for (Map.Entry<String, String> entry : allPropTableData.entrySet()) {
                String key = entry.getKey();
                // The registration-table property names its table in the value, not the key. The
                // value is upper-cased as is, with no prefix parsing.
                if (key.equalsIgnoreCase("cache.registration_table")) {
                    jchemPropertiesTables.add(entry.getValue().toUpperCase(Locale.US));
                } else {
                    for (String prefix : prefixes) {
                        // Only the first prefix that yields a table is used for a key. The break
                        // stops a key from being examined again under the remaining prefix.
                        String table = getTable(key, prefix, hasDbSchema);
                        if (table != null) {
                            jchemPropertiesTables.add(table);
                            break;
                        }
                    }
                }
            }

            // All existence checks in this step compare against tables of the default schema only,
            // taken from the cached list.
            final List<String> tables = getSchemaTables(defaultSchema);

            // check tables referenced from JChem properties exist
            for (String jchemTable : jchemPropertiesTables) {
                // Besides the table itself, every referenced table must have a companion table
                // with an "_UL" suffix, unless its name ends in "_CR". For example, "SCH.CPDS"
                // requires both CPDS and CPDS_UL, while "SCH.X_CR" requires only X_CR.
                jchemTableExists(listResult, defaultSchema, tables, jchemTable);
                if (!jchemTable.endsWith("_CR")) {
                    jchemTableExists(listResult, defaultSchema, tables, jchemTable + "_UL");
                }
            }

            List<String> jchemTablesInDB = new ArrayList<>();

            for (String table : tables) {
                // A database table counts as a structure table when its name starts with "JCX_" or
                // "IDX_" and also ends with "_JCX". For example, "JCX_CPDS_JCX" qualifies, but
                // "JCX_CPDS" does not.
                if ((table.startsWith("JCX_") || table.startsWith("IDX_")) && table.endsWith("_JCX")) {
                    jchemTablesInDB.add(table);
                }
            }

            // check every JChem table in DB is referenced from JChem properties
            for (String jchemTable : jchemTablesInDB) {
                SchemaQualifiedName sqn = new SchemaQualifiedName(defaultSchema, jchemTable);
                // This is an exact string match, so sqn.toString() must have the same form and
                // case as the entries getTable stored. Those entries are upper-cased and include
                // the schema only when hasDbSchema is true.
                if (!jchemPropertiesTables.contains(sqn.toString())) {
                    listResult.addResult(ElementResult.Type.FAILURE, "JChem table " + sqn + " not referenced from any JChem Properties table"
                            + (hasDbSchema ? " in " + defaultSchema + " database schema" : ""));
                }
            }

            return listResult;
        }

        /**
         * Parses a possibly schema-qualified name and checks only its table part against the given
         * list. The schema part of the name is used for the message, not for the lookup.
         */
        private static void jchemTableExists(ListStepResult listResult, String schema, final List<String> tables, String jchemTable) {
            SchemaQualifiedName sqn = SchemaQualifiedName.valueOf(jchemTable);
            if (!tables.contains(sqn.getTable())) {
                listResult.addResult(ElementResult.Type.FAILURE, "JChem table " + sqn
                        + " not found in " + schema + " database schema");
            }
        }

        /**
         * A linear, case-insensitive search. A null schema never matches, because
         * equalsIgnoreCase(null) returns false.
         */
        private static boolean schemaExists(List<String> schemaNames, String schema) {
            for (String schemaName : schemaNames) {
                if (schemaName.equalsIgnoreCase(schema)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Matches the prefix case-insensitively, then returns the text up to the first dot after
         * it (no schemas) or up to the second dot (with schemas), upper-cased. For example, with
         * schemas, "table.sch.cpds.ver" gives txt "sch.cpds.ver", dots at 3 and 8, so the result
         * is "SCH.CPDS". Without schemas, "table.cpds.ver" gives "CPDS". The result is null when
         * the needed dot is missing or when the text starts with a dot.
         */
        private static String getTable(String key, String prefix, boolean hasDbSchema) {
            if (key.toLowerCase(Locale.US).startsWith(prefix)) {
                String txt = key.substring(prefix.length());
                int idx = txt.indexOf('.');
                if (idx > 0) {
                    if (hasDbSchema) {
                        idx = txt.indexOf('.', idx + 1);
                    }
                    if (idx > 0) {
                        String table = txt.substring(0, idx);
                        return table.toUpperCase(Locale.US);
                    }
                }
            }
            return null;
        }

    }

    /**
     * Validates each entity in turn: primary key and ID field first, then checks specific to the
     * DTO subtype, then the defaultSort attribute. It also records one EntityValidation per entity
     * in the shared result.
     */
    private class EntityIntegrity extends AbstractStep<Void> {

        public EntityIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>>> entities = schemaDto.entities;
            // An empty entity list fails the step at once and leaves schemaValidation.entities
            // null.
            if (entities.isEmpty()) {
                return SimpleStepResult.failResult("No entities to validate", schemaDto);
            }
            // Field infos are flattened once so that the defaultSort lookup below does not re-map
            // the list for every entity.
            List<AbstractFieldInfo<?>> fields = schemaDto.fields.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            schemaValidation.entities = new ArrayList<>();

            ListStepResult listResult = new ListStepResult();

            // Progress is counted per entity. Every path through the loop, including each
            // continue, calls finishedCheck with the current count so that the reported progress
            // reaches the total.
            setChecksTotal(entities.size());

            int check = 0;
            for (XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>> dtoInfo : entities) {
                ++check;

                AbstractEntityInfo<?, ?> entity = dtoInfo.info;

                EntityValidation ev = new EntityValidation(entity.getId());
                // The record is added before any check, so entities that stop early still appear,
                // with tableOrViewExists left null.
                schemaValidation.entities.add(ev);

                AbstractEntityInfo.PrimaryKeyColumnDTO pkc = entity.getPrimaryKeyColumn();
                // Without a primary-key column or an ID field, the subtype checks and the
                // defaultSort check are skipped for this entity.
                if (pkc == null) {
                    invalidEntity(listResult, "Missing primary key column for", dtoInfo);
                    finishedCheck(check);
                    continue;
                }

                String idFieldID = entity.getIDFieldID();
                if (idFieldID == null) {
                    invalidEntity(listResult, "Missing id of Id Field for", dtoInfo);
                    finishedCheck(check);
                    continue;
                }
                // Dispatch is on the concrete DTO class. Any other subclass gets an "Unsupported
                // DTO" failure, but its defaultSort attribute is still checked below.
                if (entity instanceof EntityInfo ei) {
                    validateEntityInfo(ei, dtoInfo, ev, listResult);
                } else if (entity instanceof PivotEntityInfo pei) {
                    validatePivotEntityInfo(pei, dtoInfo, listResult);
                } else if (entity instanceof WSEntityInfo wsei) {
                    validateWSEntityInfo(wsei, listResult);
                } else {
                    String clsName = entity.getClass().getName();
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "Unsupported DTO " + clsName + " for entity '" + dtoInfo.info.getName() + "', id " + dtoInfo.info.getId());
                }

                List<PropInfo> xAttrs = entity.getXAttributes();
                if (!xAttrs.isEmpty()) {
                    for (PropInfo prop : xAttrs) {
                        if ("defaultSort".equals(prop.getName())) {
                            String value = prop.getValue();
                            if (value != null && !value.isBlank()) {
                                // The field id is the part before the first space. The search
                                // starts at index 1, so a leading space is not taken as the
                                // separator. For example, "F123 X" gives "F123". The id is looked
                                // up among all schema fields, not only those of this entity.
                                int firstSpaceIndex = value.indexOf(" ", 1);
                                String fieldId = value.substring(0, firstSpaceIndex);
                                AbstractFieldInfo<?> field = XMLMetadataStage.findItem(fields, fieldId);
                                if (field == null) {
                                    invalidEntity(listResult, "No default sort field id " + fieldId + " found for", dtoInfo);
                                }
                            }
                        }
                    }
                }

                finishedCheck(check);
            }
            return listResult;
        }

        /**
         * Appends the entity's name and id to the message, so "Missing primary key column for"
         * becomes "Missing primary key column for entity 'Cpd', id E1".
         */
        private static void invalidEntity(ListStepResult listResult, String msg, XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>> dtoInfo) {
            listResult.addResult(ElementResult.Type.FAILURE,
                    msg + " entity '" + dtoInfo.info.getName() + "', id " + dtoInfo.info.getId());
        }

        /**
         * Requires a table type, a table name and, except on MySQL, a schema name, in that order;
         * the first one missing ends the check. TABLE entities are then checked for the main
         * table, any extra tables and rules specific to their implementation type, VIEW entities
         * for the view, and INLINE_VIEW entities for non-blank SQL. A SUCCESS line is added only
         * when no earlier branch returned.
         */
        private void validateEntityInfo(EntityInfo ei, XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>> dtoInfo, EntityValidation ev, ListStepResult listResult) {
            String tableType = ei.getTableType();
            if (tableType == null) {
                invalidEntity(listResult, "No table type defined for", dtoInfo);
                return;
            }

            String tableName = ei.getTableName();
            if (tableName == null) {
                invalidEntity(listResult, "No table name defined for", dtoInfo);
                return;
            }

            String schemaName = ei.getSchemaName();
            if (schemaName == null) {
                // On MySQL a missing schema name is allowed. schemaName then stays null and is
                // used as a null cache key in getSchemaTables.
                if (platform.getDBInfo().getDBType() != DBType.MYSQL) {
                    invalidEntity(listResult, "No schema name defined for", dtoInfo);
                    return;
                }
            }

            // check also other table names
            if (DBTableInfo.Type.TABLE.toString().equals(tableType)) {
                List<String> tables = getSchemaTables(schemaName);

                boolean tableNotFound = false;

                // check table
                boolean tableExists = tables.contains(tableName.toUpperCase(Locale.US));
                ev.tableOrViewExists = tableExists;
                if (!tableExists) {
                    String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schemaName, tableName);
                    invalidEntity(listResult, "No table '" + schemaPlusTable + "' found for", dtoInfo);
                    tableNotFound = true;
                }

                // Every extra table is checked even when the main table is missing, so all absent
                // tables are reported before the single return below.
                List<SchemaQualifiedName> otherTables = ei.getOtherTableNames();
                if (otherTables != null) {
                    for (SchemaQualifiedName otherTable : otherTables) {
                        String schema = otherTable.getSchema();
                        String table = otherTable.getTable();
                        tables = getSchemaTables(schema);
                        if (!tables.contains(table.toUpperCase(Locale.US))) {
                            String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schema, table);
                            invalidEntity(listResult, "No other table '" + schemaPlusTable + "' found for", dtoInfo);
                            tableNotFound = true;
                        }
                    }
                }

                if (tableNotFound) {
                    return;
                }

                String type = ei.getImplType();
                // The CartStandard and CartJChemBase implementation types need no check beyond
                // table existence. An implementation type matched by none of the branches also
                // goes straight to success.
                if (!"IJC_Default_Implementation_v1_DBEntityJChemCartStandard".equals(type)
                        && !"IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase".equals(type)) {
                    if ("IJC_Default_Implementation_v1_DBEntityJChemBase".equals(type)) {
                        // check we have a properties table for the schemaName + tableName pair
                        String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schemaName, tableName);
                        // This compares against names collected by SchemaIntegrity, so that step
                        // must run first. The comparison is on the upper-cased schema-plus-table
                        // form.
                        if (!jchemPropertiesTables.contains(schemaPlusTable.toUpperCase(Locale.US))) {
                            invalidEntity(listResult, "No JChem Properties table references '" + schemaPlusTable + "' table for", dtoInfo);
                            return;
                        }
                    } else if ("jpc_entity_type".equals(type)) {
                        if (!validateJPC(ei, dtoInfo, listResult)) {
                            return;
                        }
                    } else if ("jcc_entity_type".equals(type)) {
                        if (!validateChoral(ei, listResult)) {
                            return;
                        }
                    }
                }
            } else if (DBTableInfo.Type.VIEW.toString().equals(tableType)) {
                List<String> views = getSchemaViews(schemaName);

                // check view
                boolean viewExists = views.contains(tableName.toUpperCase(Locale.US));
                ev.tableOrViewExists = viewExists;
                if (!viewExists) {
                    String schemaPlusTable = SchemaQualifiedName.schemaPlusTable(schemaName, tableName);
                    invalidEntity(listResult, "No database view '" + schemaPlusTable + "' found for", dtoInfo);
                    return;
                }
            } else if (DBTableInfo.Type.INLINE_VIEW.toString().equals(tableType)) {
                String sql = ei.getSql();
                if (sql == null || sql.isBlank()) {
                    invalidEntity(listResult, "No SQL query found for SQL", dtoInfo);
                    return;
                }
            }

            // success
            listResult.addResult(ElementResult.Type.SUCCESS, "Entity '" + ei.getName() + "', id " + ei.getId() + " is valid");
        }

        /**
         * Finds this entity's fields that have a column of the MOLECULE JDBC type, requires
         * exactly one, and checks that its column's molecule type is one the database offers.
         * Returns false after reporting a failure, so the caller stops before adding a success
         * line.
         */
        private boolean validateJPC(EntityInfo ei, XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>> dtoInfo, ListStepResult listResult) {
            String entityId = ei.getId();
            List<XMLMetadataStage.IjcSchemaDtoInfo<AbstractFieldInfo<?>>> fields = new ArrayList<>();

            for (XMLMetadataStage.IjcSchemaDtoInfo<AbstractFieldInfo<?>> field : schemaDto.fields) {
                // Only plain FieldInfo fields whose parent id equals this entity's id are
                // considered. The break stops a field with several matching columns from being
                // added twice.
                if (entityId.equals(field.dto.getParentId()) && field.info instanceof FieldInfo fi) {
                    for (FieldInfo.ColumnInfo ci : fi.getDbcolumns()) {
                        // JDBC type of MOLECULE columns
                        if (1111 == ci.getJdbcType()) {
                            // found structure field
                            fields.add(field);
                            break;
                        }
                    }
                }
            }
            if (fields.isEmpty()) {
                invalidEntity(listResult, "No structure field with MOLECULE type found for JPC", dtoInfo);
                return false;
            }

            if (fields.size() > 1) {
                invalidEntity(listResult, "Too many structure fields with MOLECULE type found for JPC", dtoInfo);
                return false;
            }

            AbstractFieldInfo<?> afi = fields.get(0).info;
            if (afi instanceof FieldInfo structField) {
                // The first DB column name of the structure field is used. The table metadata is
                // built directly here rather than through the getTableInfo cache.
                String colName = (String) structField.getDBColumnNames().get(0);
                DBTableInfo ti = platform.buildTableInfo(ei.getSchemaName(), ei.getTableName(), null, DFFeedback.DEV_NULL);
                DBColInfo col = ti.getColumn(colName);
                // The molecule-type check applies only when the platform returns PostgreSQL column
                // metadata. Any other column class passes without a check.
                if (col instanceof PostgreDBColInfo jpcci) {
                    String moleculeType = jpcci.getMoleculeType();
                    List<String> moleculeTypes = JPCUtils.availableMoleculeTypes(platform);
                    if (moleculeTypes.isEmpty()) {
                        listResult.addResult(ElementResult.Type.FAILURE,
                                "Found JPC entity, but couldn't get any molecule types");
                        return false;
                    }
                    if (!moleculeTypes.contains(moleculeType)) {
                        listResult.addResult(ElementResult.Type.FAILURE,
                                "JPC entity '" + ei.getName() + "', id " + ei.getId() + " has molecule type '" + moleculeType
                                + "', but JPC has only types " + moleculeTypes);
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Reads the MOLECULE_TYPE attribute, lower-cased, from the entity's attributes, stopping
         * at the first match. Without that attribute the check passes. With it, the value must
         * appear in the list JCCUtils returns, and an empty list is reported as a separate
         * failure.
         */
        private boolean validateChoral(EntityInfo ei, ListStepResult listResult) {
            String moleculeType = null;

            List<PropInfo> xattrs = ei.getXAttributes();
            if (!xattrs.isEmpty()) {
                for (PropInfo xattr : xattrs) {
                    if ("MOLECULE_TYPE".equals(xattr.getName())) {
                        moleculeType = xattr.getValue().toLowerCase(Locale.US);
                        break;
                    }
                }
            }

            if (moleculeType != null) {
                List<String> moleculeTypes = JCCUtils.availableMoleculeTypes(platform);
                if (moleculeTypes.isEmpty()) {
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "Found Choral entity, but couldn't get any molecule types. Is Choral cartridge running?");
                    return false;
                }
                if (!moleculeTypes.contains(moleculeType)) {
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "Choral entity '" + ei.getName() + "', id " + ei.getId() + " has molecule type '" + moleculeType
                            + "', but Choral has only types " + moleculeTypes);
                    return false;
                }
            }

            return true;
        }

        /**
         * Reports a missing original entity, then, only when the original entity is found, appends
         * a MANY_TO_ONE pivoting relationship to schemaDto.relationships. Its id comes from the
         * pivot definition, and it is named by PivotingRelationship.createName from both entity
         * names. Later steps validate that relationship like any other. Finally, each of the four
         * pivot field types is checked for a missing original field id.
         */
        private void validatePivotEntityInfo(PivotEntityInfo pei, XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>> dtoInfo, ListStepResult listResult) {
            PivotEntityDefinition def = pei.getEntityDefinition();

            String originalEntityId = def.getOriginalEntityId();
            // The list is copied into a new ArrayList only to match the wildcard parameter type of
            // schemaItemExists.
            if (!schemaItemExists(new ArrayList<>(schemaDto.entities), originalEntityId)) {
                invalidEntity(listResult, "Original entity id " + originalEntityId + " not found for Pivot", dtoInfo);
            }

            // create Pivoting Relationship from Original Entity to Pivot Entity
            // use as the name of Pivot Entity + name of Original Entity
            Optional<XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>>> orig = schemaDto.entities.
                    stream().
                    filter(ent -> originalEntityId.equals(ent.info.getId())).
                    findFirst();
            if (orig.isPresent()) {
                String relationshipId = def.getRelationshipId();
                String schemaId = dtoInfo.dto.getSchemaId();
                // The wrapper DTO reuses the pivot entity's schema id and the relationship id from
                // the pivot definition, with item kind "RELATIONSHIP" and the
                // pivoting-relationship implementation type.
                IjcSchemaDto dto = new IjcSchemaDto(schemaId, relationshipId, "RELATIONSHIP",
                        "IJC_Default_Implementation_v1_PivotingRelationship", schemaId, null);
                AbstractEntityInfo<?, ?> origInfo = orig.get().info;
                RelationshipInfo relInfo = new RelationshipInfo("IJC_Default_Implementation_v1_PivotingRelationship",
                        PivotingRelationship.createName(pei.getName(), origInfo.getName()), relationshipId,
                        RelationshipInfo.RelationshipType.MANY_TO_ONE,
                        originalEntityId, origInfo.getIDFieldID(), pei.getId(), pei.getIDFieldID(),
                        null, null, null, null, Collections.emptyList());
                XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo> rel = new XMLMetadataStage.IjcSchemaDtoInfo<>(
                        dto, relInfo);
                schemaDto.relationships.add(rel);
            }

            List<PivotFieldType> fieldTypes = List.of(PivotFieldType.ROW, PivotFieldType.COLUMN,
                    PivotFieldType.VALUE, PivotFieldType.EXTRA_VALUE);
            for (PivotFieldType fieldType : fieldTypes) {
                // origFieldExists reports only the first missing id per field type, so each pivot
                // entity gets at most four such failures.
                String origId = origFieldExists(def, fieldType);
                if (origId != null) {
                    invalidEntity(listResult, "Original field id " + origId + " not found for Pivot", dtoInfo);
                }
            }
        }

        /**
         * Requires a non-blank JSON config, parses it with Gson into WSEntityConfigInfo, then
         * resolves the entity handler class and every operation handler class it names. A parse
         * failure ends the check. A handler that is missing or throws on lookup is reported, and
         * the operation handlers are still checked.
         */
        private void validateWSEntityInfo(WSEntityInfo wsei, ListStepResult listResult) {
            String config = wsei.getConfig();
            if (config == null || config.isBlank()) {
                listResult.addResult(ElementResult.Type.FAILURE,
                        "WS entity '" + wsei.getName() + "', id " + wsei.getId() + " has empty config");
                return;
            }
            WSEntityConfigInfo configInfo;
            try {
                configInfo = new Gson().fromJson(config, WSEntityConfigInfo.class);
            } catch (Exception ex) {
                String msg = "Could not read WS entity '" + wsei.getName() + "', id " + wsei.getId()
                        + " from config:\n    " + config + "\n    Exception: " + ex.getClass().getName() + " - " + ex.getMessage();
                listResult.addResult(ElementResult.Type.FAILURE, msg);
                LOG.log(Level.INFO, msg, ex);
                return;
            }

            String entityClass = configInfo.getHandlerClass();
            try {
                WSEntityHandler entityHandler = WSEntityImpl.findEntityHandler(entityClass);
                if (entityHandler == null) {
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "Could not find WS entity handler " + entityClass + " for entity '" + wsei.getName() + "', id " + wsei.getId());
                }
            } catch (Exception ex) {
                String msg = "Could not find WS entity handler " + entityClass + " for entity '" + wsei.getName()
                        + "', id " + wsei.getId() + "\n    Exception: " + ex.getClass().getName() + " - " + ex.getMessage();
                listResult.addResult(ElementResult.Type.FAILURE, msg);
                LOG.log(Level.INFO, msg, ex);
            }

            // A config without operations skips the per-operation lookups. Each operation whose
            // handler cannot be found adds its own failure.
            WSOperationInfo[] operInfos = configInfo.getWebService().getOperations();
            if (operInfos != null) {
                for (WSOperationInfo operInfo : operInfos) {
                    String operClass = operInfo.getHandlerClass();
                    WSOperationHandler operHandler = WSOperationImpl.findOperationHandler(operClass);
                    if (operHandler == null) {
                        listResult.addResult(ElementResult.Type.FAILURE,
                                "Could not find operation handler " + operClass + " for entity '" + wsei.getName() + "', id " + wsei.getId());
                    }
                }
            }
        }

        /**
         * Returns the first original field id of the given pivot field type that no schema field
         * has, or null when every id resolves or the type has no definitions.
         */
        private String origFieldExists(PivotEntityDefinition def, PivotFieldType type) {
            for (PivotFieldDefinition fieldDef : def.getFieldDefinitions(type)) {
                String origId = fieldDef.getOriginalFieldId();
                if (!schemaItemExists(new ArrayList<>(schemaDto.fields), origId)) {
                    return origId;
                }
            }
            return null;
        }

    }

    /**
     * A linear search that compares each item's info id to itemId with equals. It returns false
     * for an empty list or a null itemId.
     */
    private static boolean schemaItemExists(List<XMLMetadataStage.IjcSchemaDtoInfo<? extends ItemPersistentInfo>> items, String itemId) {
        for (XMLMetadataStage.IjcSchemaDtoInfo<? extends ItemPersistentInfo> item : items) {
            if (item.info.getId().equals(itemId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks each field against its parent entity and, for database fields, against the actual
     * column: existence, native type, structure index and picklist script.
     */
    private class FieldIntegrity extends AbstractStep<Void> {

        /**
         * Column names that an AUTO-required field may carry on the two entity types checked in
         * validateFieldInfo without being validated against the table.
         */
        private static final List<String> AUTO_FIELDS = List.of(
                "CD_FORMULA",
                "CD_MOLWEIGHT"
        );

        /**
         * A pseudo generic type for structure fields. getExpectedNativeTypes handles it with fixed
         * per-database lists instead of asking the platform.
         */
        private static final String GENERIC_FIELD_TYPE_STRUCTURE = "STRUCTURE";

        public FieldIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<AbstractFieldInfo<?>>> fields = schemaDto.fields;
            // An empty field list fails the step, whereas an empty relationship list is a success.
            if (fields.isEmpty()) {
                return SimpleStepResult.failResult("No fields to validate", schemaDto);
            }
            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(fields.size());

            int check = 0;
            for (XMLMetadataStage.IjcSchemaDtoInfo<AbstractFieldInfo<?>> dtoInfo : fields) {
                ++check;

                AbstractFieldInfo<?> field = dtoInfo.info;
                // Web-service fields are skipped. Any other unknown subtype throws
                // IllegalStateException, which ends this step without further results.
                if (field instanceof FieldInfo fi) {
                    validateFieldInfo(fi, dtoInfo, entities, listResult);
                } else if (field instanceof PivotFieldInfo pfi) {
                    validatePivotFieldInfo(pfi, dtoInfo, entities, listResult);
                } else if (field instanceof WSFieldInfo wsfi) {
                    // web service fields are not checked
                } else {
                    throw new IllegalStateException("Field info " + field.getClass().getSimpleName() + " not supported");
                }

                finishedCheck(check);
            }
            return listResult;
        }

        /**
         * Dynamic URL fields need a format pattern, and every field id in their template must
         * belong to the parent entity. Other fields must map to exactly one DB column, which is
         * then checked in the parent's table for existence, a compatible native type, a structure
         * index where applicable, and a picklist loader script that compiles. Each failure stops
         * the check for that field.
         */
        private void validateFieldInfo(FieldInfo fi, XMLMetadataStage.IjcSchemaDtoInfo<AbstractFieldInfo<?>> dtoInfo, List<AbstractEntityInfo<?, ?>> entities, ListStepResult listResult) {
            String parentId = dtoInfo.dto.getParentId();
            AbstractEntityInfo<?, ?> aei = XMLMetadataStage.findItem(entities, parentId);
            if (aei == null) {
                listResult.addResult(ElementResult.Type.FAILURE, "No entity found for parent id " + parentId
                        + " of field '" + fi.getName() + "', id " + fi.getId());
                return;
            }
            if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDynamicURLField".equals(fi.getImplType())) {
                FieldInfo.CalculatedTemplateInfo template = fi.getCalculatedTemplate();
                String formatPattern = template.getFormatPattern();
                if (formatPattern == null || formatPattern.isBlank()) {
                    listResult.addResult(ElementResult.Type.FAILURE, "No format pattern found for Dynamic URL field '"
                            + fi.getName() + "', id " + fi.getId() + " from entity '" + aei.getName() + "', id " + aei.getId());
                    return;
                }
                List<String> fieldIds = template.getFields();
                if (fieldIds != null) {
                    // The missing ids are computed as a set difference. For example, template ids
                    // [F1, F2] against entity fields [F1, F3] leave [F2] to report.
                    List<String> entityFieldIds = schemaDto.findEntityFieldIds(parentId);
                    List<String> missingFieldIds = new ArrayList<>(fieldIds);
                    missingFieldIds.removeAll(entityFieldIds);
                    if (!missingFieldIds.isEmpty()) {
                        listResult.addResult(ElementResult.Type.FAILURE, "Missing field ids " + missingFieldIds
                                + " referenced by Dynamic URL field '" + fi.getName() + "', id " + fi.getId()
                                + " from entity '" + aei.getName() + "', id " + aei.getId());
                    }
                }
            } else {
                List<FieldInfo.ColumnInfo> dbColumns = fi.getDbcolumns();
                if (dbColumns == null || dbColumns.isEmpty()) {
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "No DB columns found for field '" + fi.getName() + "', id " + fi.getId());
                    return;
                }
                if (dbColumns.size() > 1) {
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "Only one DB column expected for field '" + fi.getName() + "', id " + fi.getId());
                    return;
                }
                FieldInfo.ColumnInfo dbColumn = dbColumns.get(0);
                String entityType = aei.getImplType();
                // The AUTO exemption applies only on these two entity implementation types, and
                // only when the column is one of AUTO_FIELDS.
                if ("IJC_Default_Implementation_v1_DBEntityJChemCartStandard".equals(entityType)
                        || "IJC_Default_Implementation_v1_DBEntityJChemBase".equals(entityType)) {
                    if ((fi.getRequired() == AbstractFieldInfo.Required.AUTO)
                            && AUTO_FIELDS.contains(dbColumn.getName())) {
                        // do not check
                        return;
                    }
                }
                if (aei instanceof EntityInfo ei) {
                    // Fields of inline-view entities have no physical table, so no column checks
                    // are made for them.
                    if (DBTableInfo.Type.INLINE_VIEW.toString().equals(ei.getTableType())) {
                        // do not check
                        return;
                    }
                    String schema = ei.getSchemaName();
                    String table = ei.getTableName();
                    String schemaTable = SchemaQualifiedName.schemaPlusTable(schema, table);

                    String column = dbColumn.getName();

                    // The cache lookup uses the schema-qualified name built just above, which is
                    // the form getTableInfo expects.
                    DBTableInfo ti = getTableInfo(schema, schemaTable);
                    if (ti == null) {
                        // already reported by Entity info check
                        return;
                    }

                    DBColInfo col = ti.getColumn(column);
                    if (col == null) {
                        listResult.addResult(ElementResult.Type.FAILURE, "Column '" + column + "' not found in table '" + schemaTable
                                + "' for field '" + fi.getName() + "', id " + fi.getId()
                                + " from entity '" + ei.getName() + "', id " + ei.getId());
                        return;
                    }

                    // Throws IllegalArgumentException for an implementation type it cannot map,
                    // which ends the step.
                    String genericType = getGenericFieldType(fi.getImplType());
                    String actualNativeType = col.getNativeType().getNativeType();

                    DBDatabaseInfo dbInfo = platform.getDBInfo();
                    List<String> expectedNativeTypes = getExpectedNativeTypes(dbInfo, genericType);
                    // An empty expected list means the platform offers no native type for this
                    // generic type. That is treated as a broken configuration and ends the step.
                    if (expectedNativeTypes.isEmpty()) {
                        throw new IllegalStateException("No native types defined for " + genericType);
                    }

                    // compare with native types
                    if (!supportedNativeType(dbInfo, expectedNativeTypes, actualNativeType)) {
                        listResult.addResult(ElementResult.Type.FAILURE,
                                "Expected native types " + expectedNativeTypes + ", but got " + actualNativeType
                                + " for column '" + column + "' in table '" + schemaTable + "' for field '" + fi.getName()
                                + "', id " + fi.getId() + " from entity '" + ei.getName() + "', id " + ei.getId());
                        return;
                    }

                    // Index rules depend on the entity type. For jpc_entity_type, any index on the
                    // column is enough. For CartStandard and jcc_entity_type, a domain index is
                    // required. Other entity types get no index check.
                    if (GENERIC_FIELD_TYPE_STRUCTURE.equals(genericType)) {
                        if ("jpc_entity_type".equals(entityType)) {
                            if (!jpcIndexExists(ti, col)) {
                                listResult.addResult(ElementResult.Type.FAILURE, "No JPC index found in table '" + schemaTable
                                        + "' for structure field '" + fi.getName() + "', id " + fi.getId()
                                        + " from entity '" + ei.getName() + "', id " + ei.getId());
                            }
                        } else if ("IJC_Default_Implementation_v1_DBEntityJChemCartStandard".equals(entityType)
                                || "jcc_entity_type".equals(entityType)) {
                            if (!domainIndexExists(ti, col)) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Domain index not found or broken in table '"
                                        + schemaTable + "' for structure field '" + fi.getName() + "', id " + fi.getId()
                                        + " from entity '" + ei.getName() + "', id " + ei.getId());
                            }
                        }
                    }

                    // parse Picklist
                    List<PropInfo> xattrs = fi.getXAttributes();
                    if (xattrs != null && !xattrs.isEmpty()) {
                        // The script is compiled only when the picklist's selected type is
                        // LOADER_SCRIPT and a script is present. Script.validate returns Guava's
                        // Optional, which holds the compiler error text when there is one.
                        String pickListType = getProperty(xattrs, "PickList:selectedType");
                        if ("LOADER_SCRIPT".equals(pickListType)) {
                            String script = getProperty(xattrs, "PickList:loaderScript");
                            if (script != null) {
                                Script source = Script.newInstance(script, "PickList for " + fi.getName());
                                com.google.common.base.Optional<String> errors = source.validate();
                                if (errors.isPresent()) {
                                    listResult.addResult(ElementResult.Type.FAILURE, "PickList script for field '"
                                            + fi.getName() + "', id " + fi.getId() + " from entity '" + ei.getName() + "', id " + ei.getId()
                                            + " failed to compile: " + errors.get());
                                }
                            }
                        }
                    }
                } else {
                    throw new IllegalStateException("Entity info " + aei.getClass().getSimpleName() + " not supported");
                }
            }
        }

        /**
         * Returns the value of the first attribute whose name matches exactly, or null when none
         * does. A matching attribute may itself hold a null value.
         */
        private static String getProperty(List<PropInfo> xattrs, String name) {
            for (PropInfo prop : xattrs) {
                if (name.equals(prop.getName())) {
                    return prop.getValue();
                }
            }
            return null;
        }

        /**
         * Checks that the parent entity exists and that the original field id resolves. A field
         * named exactly "ID" is exempt from the original-field check.
         */
        private void validatePivotFieldInfo(PivotFieldInfo pfi, XMLMetadataStage.IjcSchemaDtoInfo<AbstractFieldInfo<?>> dtoInfo, List<AbstractEntityInfo<?, ?>> entities, ListStepResult listResult) {
            // check parent entity exists
            String parentId = dtoInfo.dto.getParentId();
            AbstractEntityInfo<?, ?> aei = XMLMetadataStage.findItem(entities, parentId);
            if (aei == null) {
                listResult.addResult(ElementResult.Type.FAILURE, "No entity found for parent id " + parentId
                        + " of field '" + pfi.getName() + "', id " + pfi.getId());
                return;
            }

            String origId = pfi.getOriginalFieldId();
            if (!"ID".equals(pfi.getName()) && !schemaItemExists(new ArrayList<>(schemaDto.fields), origId)) {
                listResult.addResult(ElementResult.Type.FAILURE, "Original field id " + origId
                        + " not found for Pivot field '" + pfi.getName() + "', id " + pfi.getId()
                        + " from entity '" + aei.getName() + "', id " + aei.getId());
            }
        }

        /**
         * Maps a standard field implementation type to a GenericColumnType id; the text and
         * text-array types both map to TEXT, and the structure type maps to STRUCTURE. Any other
         * type is looked up among the CTFieldType values by implementation constant. A type found
         * in neither place throws IllegalArgumentException.
         */
        private static String getGenericFieldType(String implType) {
            if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl".equals(implType)) {
                return GenericColumnType.INTEGER.getId();
            } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField".equals(implType)) {
                return GenericColumnType.FLOAT.getId();
            } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl".equals(implType)
                    || "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl".equals(implType)) {
                return GenericColumnType.TEXT.getId();
            } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl".equals(implType)) {
                return GenericColumnType.BOOLEAN.getId();
            } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl".equals(implType)) {
                return GenericColumnType.DATE.getId();
            } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl".equals(implType)) {
                return GenericColumnType.BINARY.getId();
            } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl".equals(implType)) {
                return GenericColumnType.URL.getId();
            } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl".equals(implType)) {
                return GENERIC_FIELD_TYPE_STRUCTURE;
            } else {
                for (CTFieldType ctType : CTFieldType.values()) {
                    if (implType.equals(ctType.getTypeImplConstant())) {
                        return ctType.getGenericType().getId();
                    }
                }
            }

            throw new IllegalArgumentException("Not supported type " + implType);
        }

        /**
         * Structure fields get a fixed list per database type, and any other database type raises
         * an AssertionError. For other generic types, the platform's native types are extended
         * with synonyms. For example, INTEGER on PostgreSQL also accepts INT2, INT4, INT8 and the
         * SERIAL types, and INTEGER on Oracle also accepts FLOAT.
         */
        private static List<String> getExpectedNativeTypes(DBDatabaseInfo dbInfo, String genericType) {
            DBType dbType = dbInfo.getDBType();

            if (GENERIC_FIELD_TYPE_STRUCTURE.equals(genericType)) {
                switch (dbType) {
                    case ORACLE:
                        return List.of("CLOB", "BLOB", "VARCHAR2");
                    case POSTGRESQL:
                        return List.of("MOLECULE", "BYTEA");
                    case MYSQL:
                        return List.of("BLOB");
                    case SQLSERVER:
                        return List.of("IMAGE");
                    case DERBY:
                        return List.of("BLOB");
                    default:
                        // other than declared above
                        throw new AssertionError(dbType + " not supported");
                }
            }

            List<String> ret = new ArrayList<>();
            DBDatabaseInfo.NativeType[] nativeTypes = dbInfo.availableNativeTypesForColumnType(genericType);
            for (DBDatabaseInfo.NativeType type : nativeTypes) {
                ret.add(type.getNativeType());
            }

            // include native synonyms
            if (dbType == DBType.POSTGRESQL) {
                if (genericType.equals(GenericColumnType.INTEGER.getId())) {
                    ret.add("INT2");
                    ret.add("INT4");
                    ret.add("INT8");
                    ret.add("BIGSERIAL");
                    ret.add("SERIAL");
                    ret.add("SMALLSERIAL");
                } else if (genericType.equals(GenericColumnType.BOOLEAN.getId())) {
                    ret.add("BOOL");
                    ret.add("INT2");
                } else if (genericType.equals(GenericColumnType.DATE.getId())) {
                    ret.add("TIMESTAMPTZ");
                }
            } else if (dbType == DBType.ORACLE) {
                if (genericType.equals(GenericColumnType.INTEGER.getId())) {
                    ret.add("FLOAT");
                }
            }

            return ret;
        }

        /**
         * Accepts the actual type when it equals an expected name, or when an expected name occurs
         * anywhere in the actual type's column-definition format. The second test is a substring
         * match, so an expected "NUMBER" is satisfied by any format text that contains "NUMBER".
         */
        private static boolean supportedNativeType(DBDatabaseInfo dbInfo, List<String> expectedNativeTypes, String actualNativeType) {
            String format = dbInfo.nativeType(actualNativeType).getColumnDefinitionMesageFormat();
            for (String expectedNativeType : expectedNativeTypes) {
                if (actualNativeType.equals(expectedNativeType)) {
                    return true;
                }
                if (format != null && format.contains(expectedNativeType)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * True when any index lists the column, compared case-insensitively. The index type is not
         * examined. Indexes without column info are skipped.
         */
        private static boolean jpcIndexExists(DBTableInfo ti, DBColInfo col) {
            for (DBIndexInfo index : ti.getIndexInfo()) {
                DBIndexInfo.Column[] columns = index.getColumns();
                if (columns != null) {
                    for (DBIndexInfo.Column column : columns) {
                        if (col.getColumnName().equalsIgnoreCase(column.getColumnName())) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Like jpcIndexExists, but the covering index must also have index type DOMAIN
         * (case-insensitive) and a type name ending in "_IDXTYPE". A matching column on any other
         * kind of index does not count, and the search moves on.
         */
        private static boolean domainIndexExists(DBTableInfo ti, DBColInfo col) {
            for (DBIndexInfo index : ti.getIndexInfo()) {
                DBIndexInfo.Column[] columns = index.getColumns();
                if (columns != null) {
                    for (DBIndexInfo.Column column : columns) {
                        if (col.getColumnName().equalsIgnoreCase(column.getColumnName())) {
                            String indexTypeName = index.getIndexTypeName();
                            if ("DOMAIN".equalsIgnoreCase(index.getIndexType())
                                    && indexTypeName != null && indexTypeName.endsWith("_IDXTYPE")) {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }

    }

    /**
     * For each datatree, checks the root entity, the relationships of all child vertices and the
     * entities and fields in its sorts. It also reports sort definitions whose datatree does not
     * exist.
     */
    private class DatatreeIntegrity extends AbstractStep<Void> {

        public DatatreeIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo>> datatrees = schemaDto.datatrees;
            if (datatrees.isEmpty()) {
                return SimpleStepResult.failResult("No datatrees to validate", schemaDto);
            }
            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractFieldInfo<?>> fields = schemaDto.fields.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<RelationshipInfo> relationships = schemaDto.relationships.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            // Relationships named by pivot entities are excluded from the vertex checks. This
            // keeps them from being reported even when EntityIntegrity did not add them because
            // the original entity was missing.
            List<String> pivotRelationshipIds = new ArrayList<>();
            for (AbstractEntityInfo<?, ?> entity : entities) {
                if (entity instanceof PivotEntityInfo pei) {
                    pivotRelationshipIds.add(pei.getEntityDefinition().getRelationshipId());
                }
            }

            // Indexed by datatree id. If two sort records share an id, the later one overwrites
            // the earlier.
            Map<String, List<? extends SortInfo>> datatreeSorts = new HashMap<>();
            for (XMLMetadataStage.IjcItemInventoryDtoInfo<DataTreeSortInfo> datatreeSort : schemaDto.datatreeSorts) {
                String datatreeId = datatreeSort.dto.getItemId();
                List<? extends SortInfo> sortInfos = datatreeSort.info.getSortInfos();
                datatreeSorts.put(datatreeId, sortInfos);
            }

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(datatrees.size());

            int check = 0;
            // Ids are gathered during the loop and used after it to find sort records that point
            // at no datatree.
            Set<String> datatreeIds = new HashSet<>();

            for (XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo> dtoInfo : datatrees) {
                ++check;
                DataTreeInfo datatree = dtoInfo.info;
                datatreeIds.add(datatree.getId());

                // check main entity
                String rootEntityId = datatree.getEntityId();
                AbstractEntityInfo<?, ?> entity = XMLMetadataStage.findItem(entities, rootEntityId);
                if (entity == null) {
                    listResult.addResult(ElementResult.Type.FAILURE, "Referenced entity id " + rootEntityId
                            + " not found for datatree '" + datatree.getName() + "', id " + datatree.getId());
                }

                List<DataTreeInfo.ChildVertexDTO> childVertices = datatree.getChildVertices();
                // check relationships recursively
                childVerticesExist(listResult, datatree, relationships, pivotRelationshipIds, childVertices);

                List<? extends SortInfo> sorts = datatreeSorts.get(datatree.getId());
                if (sorts != null && !sorts.isEmpty()) {
                    // A sort entity must both exist in the schema and be one of the entities
                    // reachable in this datatree's vertices. Each condition is reported
                    // separately, so a missing entity produces two failures.
                    Set<String> vertexEntityIds = ValidatorUtils.collectVertexEntityIds(datatree, relationships);
                    for (SortInfo sort : sorts) {
                        String entityId = sort.getEntityId();
                        entity = XMLMetadataStage.findItem(entities, entityId);
                        if (entity == null) {
                            listResult.addResult(ElementResult.Type.FAILURE, "Referenced datatree sort entity id " + entityId
                                    + " not found for datatree '" + datatree.getName() + "', id " + datatree.getId());
                        }
                        if (!vertexEntityIds.contains(entityId)) {
                            listResult.addResult(ElementResult.Type.FAILURE, "Referenced datatree sort entity id " + entityId
                                    + " isn't part of entities belonging to datatree '"
                                    + datatree.getName() + "', id " + datatree.getId());
                        }
                        // Sort field ids are the keys of the flag map. Each is checked against all
                        // schema fields, not only those of the sort's entity.
                        for (String fieldId : sort.getFieldFlags().keySet()) {
                            AbstractFieldInfo<?> field = XMLMetadataStage.findItem(fields, fieldId);
                            if (field == null) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Referenced datatree sort field id " + fieldId
                                        + " not found for datatree '" + datatree.getName()
                                        + "', id " + datatree.getId());
                            }
                        }
                    }
                }

                finishedCheck(check);
            }


            // check all Datatree Sort infos belong to an existing Datatree
            for (XMLMetadataStage.IjcItemInventoryDtoInfo<DataTreeSortInfo> datatreeSort : schemaDto.datatreeSorts) {
                String datatreeId = datatreeSort.dto.getItemId();
                if (!datatreeIds.contains(datatreeId)) {
                    listResult.addResult(ElementResult.Type.FAILURE, "Datatree sort references nonexistent datatree id "
                            + datatreeId);
                }
            }

            return listResult;
        }

        /**
         * Walks the vertex tree depth-first and visits the children of every vertex, even when
         * that vertex's relationship is missing or belongs to a pivot entity. Every broken
         * reference in the tree is therefore reported.
         */
        private static void childVerticesExist(ListStepResult listResult, DataTreeInfo datatree, List<RelationshipInfo> relationships, List<String> pivotRelationshipIds, List<DataTreeInfo.ChildVertexDTO> childVertices) {
            for (DataTreeInfo.ChildVertexDTO childVertex : childVertices) {
                String relationshipId = childVertex.getRelationshipId();
                // relationships of pivot entities are not checked
                if (!pivotRelationshipIds.contains(relationshipId)) {
                    RelationshipInfo relationship = XMLMetadataStage.findItem(relationships, relationshipId);
                    if (relationship == null) {
                        listResult.addResult(ElementResult.Type.FAILURE, "Referenced relationship id " + relationshipId
                                + " not found for datatree '" + datatree.getName() + "', id " + datatree.getId());
                    }
                }
                childVerticesExist(listResult, datatree, relationships, pivotRelationshipIds, childVertex.getChildVertices());
            }
        }

    }

    /**
     * For each relationship, checks that both entity ids and both field ids exist. When there is a
     * join table, it also checks the table exists in its schema and contains every source and
     * destination column.
     */
    private class RelationshipIntegrity extends AbstractStep<Void> {

        public RelationshipIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo>> relationships = schemaDto.relationships;
            // With no relationships there is nothing to inspect, so the step succeeds instead of
            // failing.
            if (relationships.isEmpty()) {
                return SimpleStepResult.successResult("No relationships to validate", schemaDto);
            }
            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractFieldInfo<?>> fields = schemaDto.fields.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(relationships.size());

            int check = 0;
            for (XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo> dtoInfo : relationships) {
                ++check;
                RelationshipInfo relationship = dtoInfo.info;

                entityExists(listResult, relationship, entities, true, relationship.getSrcEntityId());
                fieldExists(listResult, relationship, fields, true, relationship.getSrcFieldId());

                entityExists(listResult, relationship, entities, false, relationship.getDstEntityId());
                fieldExists(listResult, relationship, fields, false, relationship.getDstFieldId());

                RelationshipInfo.JoinTableDTO joinTable = relationship.getJoinTable();
                if (joinTable != null) {
                    String schema = joinTable.getSchemaName();
                    String table = joinTable.getName();
                    String schemaTable = SchemaQualifiedName.schemaPlusTable(schema, table);

                    List<String> tables = getSchemaTables(schema);

                    if (!tables.contains(table.toUpperCase(Locale.US))) {
                        listResult.addResult(ElementResult.Type.FAILURE, "Join table '" + schemaTable
                                + "' not found for relationship '" + relationship.getName() + "', id " + relationship.getId());
                    } else {
                        // Column metadata is looked up only after the table was found in the
                        // upper-cased name list. The schema-qualified name is the key the cache
                        // expects.
                        DBTableInfo ti = getTableInfo(schema, schemaTable);
                        List<String> columns = new ArrayList<>();
                        columns.addAll(joinTable.getSrcColumns());
                        columns.addAll(joinTable.getDstColumns());
                        for (String column : columns) {
                            DBColInfo ci = ti.getColumn(column);
                            if (ci == null) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Column '" + column + "' not found in join table '"
                                        + schemaTable + "' for relationship '" + relationship.getName() + "', id " + relationship.getId());
                            }
                        }
                    }
                }

                finishedCheck(check);
            }
            return listResult;
        }

        /**
         * Reports a relationship endpoint whose entity id matches no schema entity. The source
         * flag only chooses the "Source" or "Destination" label.
         */
        private static void entityExists(ListStepResult listResult, RelationshipInfo relationship, List<AbstractEntityInfo<?, ?>> entities, boolean source, String entityId) {
            AbstractEntityInfo<?, ?> entity = XMLMetadataStage.findItem(entities, entityId);
            if (entity == null) {
                String label = source ? "Source" : "Destination";
                listResult.addResult(ElementResult.Type.FAILURE, label + " entity id " + entityId
                        + " not found for relationship '" + relationship.getName() + "', id " + relationship.getId());
            }
        }

        private static void fieldExists(ListStepResult listResult, RelationshipInfo relationship, List<AbstractFieldInfo<?>> fields, boolean source, String fieldId) {
            AbstractFieldInfo<?> field = XMLMetadataStage.findItem(fields, fieldId);
            if (field == null) {
                String label = source ? "Source" : "Destination";
                listResult.addResult(ElementResult.Type.FAILURE, label + " field id " + fieldId
                        + " not found for relationship '" + relationship.getName() + "', id " + relationship.getId());
            }
        }

    }

    /**
     * Flags deprecated ONE_TO_MANY relationships, relationships from an entity to itself, several
     * relationships between the same pair of entities, and cycles of relationships whose
     * cardinalities do not agree.
     */
    private class RelationshipDependencies extends AbstractStep<Void> {

        public RelationshipDependencies(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo>> relationships = schemaDto.relationships;
            if (relationships.isEmpty()) {
                return SimpleStepResult.successResult("No relationships to validate", schemaDto);
            }
            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(relationships.size());

            int check = 0;
            // Grouping key is the unordered pair of entity ids. A→B and B→A share the key {A, B}
            // and count as duplicates, and a self-relationship gets a one-element key.
            Map<Set<String>, List<RelationshipInfo>> uniqueRels = new HashMap<>();
            for (XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo> dtoInfo : relationships) {
                ++check;
                RelationshipInfo rel = dtoInfo.info;
                String srcEntityId = rel.getSrcEntityId();
                String dstEntityId = rel.getDstEntityId();
                RelationshipInfo.RelationshipType relType = rel.getRelationshipType();

                // check relationship type is not deprecated
                if (relType == RelationshipInfo.RelationshipType.ONE_TO_MANY) {
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "Found deprecated ONE_TO_MANY relationship '" + rel.getName()
                            + "', id " + rel.getId() + " from source " + entityLabel(entities, srcEntityId)
                            + " to destination " + entityLabel(entities, dstEntityId)
                            + " - relationship should be deleted and created again"
                    );
                }

                Set<String> key = new HashSet<>();
                key.add(srcEntityId);
                key.add(dstEntityId);
                // A set of size one means source and destination are the same id.
                if (key.size() == 1) {
                    listResult.addResult(ElementResult.Type.FAILURE, "Relationship '" + rel.getName() + "', id " + rel.getId()
                            + " has the same source and destination " + entityLabel(entities, srcEntityId));
                }
                List<RelationshipInfo> entityRels = uniqueRels.get(key);
                if (entityRels == null) {
                    entityRels = new ArrayList<>();
                    uniqueRels.put(key, entityRels);
                }
                entityRels.add(rel);

                finishedCheck(check);
            }

            reportDuplicateRelationships(listResult, uniqueRels, entities);

            // Entity id to neighbour id to edge data. Every relationship is stored in both
            // directions, and a later relationship between the same two entities overwrites the
            // earlier edge.
            Map<String, Map<String, RelInfo>> relGraph = new HashMap<>();

            // create graph, vertices are entities, edges are relationships;
            // entities are numbered, the number is final index to the whole graph
            BiMap<String, Integer> entityNumber = HashBiMap.create();
            // One [source number, destination number] pair per relationship. findNewCycles treats
            // these edges as undirected.
            List<List<Integer>> graph = new ArrayList<>();

            createGraph(relationships, relGraph, entityNumber, graph);

            // test for cycles
            List<List<Integer>> cycles = detectCycles(graph);
            if (!cycles.isEmpty()) {
                // detect then cycles with inconsistent relationships
                BiMap<Integer, String> numberEntity = entityNumber.inverse();
                List<List<Integer>> invalidCycles = findInvalidCycles(cycles, relGraph, numberEntity);
                if (!invalidCycles.isEmpty()) {
                    for (List<Integer> invalidCycle : invalidCycles) {
                        StringBuilder sb = new StringBuilder();

                        // Walks the cycle with wrap-around, writing each entity followed by the
                        // relationship to the next one. For example, the cycle [2, 3, 1] prints 2
                        // to 3, 3 to 1, then 1 back to 2.
                        int size = invalidCycle.size();
                        for (int i = 0; i < size; i++) {
                            int next = (i == size - 1) ? 0 : i + 1;

                            String fromEntityId = numberEntity.get(invalidCycle.get(i));
                            String toEntityId = numberEntity.get(invalidCycle.get(next));

                            AbstractEntityInfo<?, ?> entity = XMLMetadataStage.findItem(entities, fromEntityId);
                            if (entity != null) {
                                sb.append("entity '").append(entity.getName()).append("'");
                            } else {
                                sb.append("[no name]");
                            }

                            sb.append(", id ").append(fromEntityId);

                            // The lookup finds an edge because createGraph stored every
                            // relationship in both directions, so consecutive cycle members are
                            // always linked.
                            RelInfo ri = relGraph.get(fromEntityId).get(toEntityId);
                            sb.append(" -> relationship '").append(ri.name).append("' ").
                                    append(relationshipType(ri.type)).append(", id ").append(ri.id);

                            if (i < size - 1) {
                                sb.append(" -> ");
                            }
                        }

                        listResult.addResult(ElementResult.Type.FAILURE,
                                "Inconsistent relationships between " + sb.toString());
                    }
                }
            }

            return listResult;
        }

        /**
         * For every entity pair with more than one relationship, reports the pair once, labelled
         * from the first relationship's source and destination. Each relationship is listed with
         * its name, cardinality and id, for example "'R1' N:1, id 7 and 'R2' 1:1, id 9".
         */
        private static void reportDuplicateRelationships(ListStepResult listResult, Map<Set<String>, List<RelationshipInfo>> uniqueRels, List<AbstractEntityInfo<?, ?>> entities) {
            for (List<RelationshipInfo> rels : uniqueRels.values()) {
                int size = rels.size();
                if (size > 1) {
                    // report duplicate relationships
                    RelationshipInfo first = rels.get(0);
                    String srcEntityId = first.getSrcEntityId();
                    String dstEntityId = first.getDstEntityId();

                    StringBuilder sb = new StringBuilder();
                    sb.append("Source ").append(entityLabel(entities, srcEntityId));
                    sb.append(" and destination ").append(entityLabel(entities, dstEntityId));
                    sb.append(" have ").append(size).append(" duplicate relationships ");

                    for (int i = 0; i < size; i++) {
                        RelationshipInfo rel = rels.get(i);
                        sb.append("'").append(rel.getName()).append("' ");
                        sb.append(relationshipType(rel.getRelationshipType()));
                        sb.append(", id ").append(rel.getId());

                        if (i < size - 1) {
                            sb.append(" and ");
                        }
                    }

                    listResult.addResult(ElementResult.Type.FAILURE, sb.toString());
                }
            }
        }

        /**
         * Produces "entity 'Name', id E1" when the entity exists, and "entity id E1" otherwise.
         */
        private static String entityLabel(List<AbstractEntityInfo<?, ?>> entities, String entityId) {
            AbstractEntityInfo<?, ?> entity = XMLMetadataStage.findItem(entities, entityId);
            StringBuilder sb = new StringBuilder();
            sb.append("entity ");
            if (entity != null) {
                sb.append("'").append(entity.getName()).append("', ");
            }
            sb.append("id ").append(entityId);

            return sb.toString();
        }

        /**
         * Short notation used in messages. An enum constant not listed here raises an
         * AssertionError.
         */
        private static String relationshipType(RelationshipInfo.RelationshipType type) {
            switch (type) {
                case ONE_TO_ONE:
                    return "1:1";

                case ONE_TO_MANY:
                    return "1:N";

                case MANY_TO_ONE:
                    return "N:1";

                case MANY_TO_MANY:
                    return "M:N";

                default:
                    throw new AssertionError();
            }
        }

        /**
         * Numbers entities from 1 in the order they first appear as source or destination. For
         * example, relationships A→B, B→C and C→A give A=1, B=2, C=3 and graph
         * [[1,2],[2,3],[3,1]].
         */
        private static void createGraph(List<XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo>> relationships, Map<String, Map<String, RelInfo>> relGraph, BiMap<String, Integer> entityNumber, List<List<Integer>> graph) {
            int entityIdx = 1;
            for (XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo> dtoInfo : relationships) {
                RelationshipInfo rel = dtoInfo.info;
                String srcEntityId = rel.getSrcEntityId();
                String dstEntityId = rel.getDstEntityId();

                if (entityNumber.get(srcEntityId) == null) {
                    entityNumber.put(srcEntityId, entityIdx);
                    ++entityIdx;
                }

                if (entityNumber.get(dstEntityId) == null) {
                    entityNumber.put(dstEntityId, entityIdx);
                    ++entityIdx;
                }

                graph.add(List.of(entityNumber.get(srcEntityId), entityNumber.get(dstEntityId)));

                // The forward edge keeps the declared type and the inverse edge gets the mirrored
                // type, so an edge can be looked up from either end.
                addEdge(relGraph, srcEntityId, dstEntityId, rel, false);
                addEdge(relGraph, srcEntityId, dstEntityId, rel, true);
            }
        }

        /**
         * Stores one directed edge in relGraph. For inverse it swaps the ends and mirrors the
         * type, so ONE_TO_MANY A→B also stores B→A as MANY_TO_ONE.
         */
        private static void addEdge(Map<String, Map<String, RelInfo>> relGraph, String srcEntityId, String dstEntityId, RelationshipInfo rel, boolean inverse) {
            RelationshipInfo.RelationshipType relType = rel.getRelationshipType();

            String fromId;
            String toId;
            RelationshipInfo.RelationshipType type;
            if (inverse) {
                fromId = dstEntityId;
                toId = srcEntityId;
                type = inverse(relType);
            } else {
                fromId = srcEntityId;
                toId = dstEntityId;
                type = relType;
            }

            Map<String, RelInfo> edges = relGraph.get(fromId);
            if (edges == null) {
                edges = new HashMap<>();
                relGraph.put(fromId, edges);
            }
            RelInfo ri = new RelInfo(rel.getName(), rel.getId(), type);
            edges.put(toId, ri);
        }

        /**
         * Swaps the two one-sided cardinalities. ONE_TO_ONE and MANY_TO_MANY read the same from
         * both ends.
         */
        private static RelationshipInfo.RelationshipType inverse(RelationshipInfo.RelationshipType relType) {
            switch (relType) {
                case ONE_TO_ONE:
                    // fall-through
                case MANY_TO_MANY:
                    return relType;

                case ONE_TO_MANY:
                    return RelationshipInfo.RelationshipType.MANY_TO_ONE;

                case MANY_TO_ONE:
                    return RelationshipInfo.RelationshipType.ONE_TO_MANY;

                default:
                    throw new AssertionError();
            }
        }

        /**
         * Starts a search from both endpoints of every edge. Duplicates are filtered inside
         * findNewCycles through the shared uniqueCycles set, so each node set is returned once.
         */
        private static List<List<Integer>> detectCycles(List<List<Integer>> graph) {
            Set<List<Integer>> uniqueCycles = new HashSet<>();
            List<List<Integer>> cycles = new ArrayList<>();

            for (List<Integer> edge : graph) {
                for (int j = 0; j < 2; ++j) {
                    List<Integer> path = new ArrayList<>();
                    path.add(edge.get(j));
                    findNewCycles(graph, uniqueCycles, cycles, path);
                }
            }

            return cycles;
        }

        /**
         * The path is built by prepending, so path.get(0) is the newest node and the last element
         * is the starting node. A cycle is recorded when a neighbour equals the start and the path
         * has more than two nodes. Trace with edges [1,2],[2,3],[3,1]: [1] → [2,1] → [3,2,1], then
         * edge [3,1] reaches 1, so cycle [3,2,1] is kept. Two relationships between the same pair
         * never form a cycle here, because a two-node path is too short.
         */
        private static void findNewCycles(List<List<Integer>> graph, Set<List<Integer>> uniqueCycles, List<List<Integer>> cycles, List<Integer> path) {
            int start = path.get(0);
            for (List<Integer> edge : graph) {
                Integer first = edge.get(0);
                Integer second = edge.get(1);

                if (start != first && start != second) {
                    continue;
                }

                int next = (start == first) ? second : first;

                if (!path.contains(next)) {
                    List<Integer> newPath = new ArrayList<>();
                    newPath.add(next);
                    newPath.addAll(path);
                    findNewCycles(graph, uniqueCycles, cycles, newPath);
                } else if (path.size() > 2 && next == path.get(path.size() - 1)) {
                    List<Integer> normalized = new ArrayList<>(path);
                    Collections.sort(normalized);
                    // Sorting gives a key that ignores rotation and direction, so the same set of
                    // entities is reported once whatever node the search started from.
                    if (uniqueCycles.add(normalized)) {
                        cycles.add(path);
                    }
                }
            }
        }

        /**
         * Name, id and type of one directed edge, with the type already mirrored for inverse
         * edges.
         */
        private static class RelInfo {

            public String name;
            public String id;
            public RelationshipInfo.RelationshipType type;

            public RelInfo(String name, String id, RelationshipInfo.RelationshipType type) {
                this.name = name;
                this.id = id;
                this.type = type;
            }

        }

        /**
         * Computes two measures per cycle, and a cycle is reported only when both are non-zero.
         * The first is a sign-clamped sum over the grouped types and the second a plain sum over
         * all types, with 1:N and M:N counting +1, N:1 counting -1 and 1:1 counting 0. For
         * example, [M:N, 1:1, 1:1] has plain sum 1 and grouped list [M:N, 1:1] with clamped result
         * 1, so it is reported. [N:1, N:1, 1:N] has grouped list [N:1, 1:N] with clamped result 0,
         * so it is not.
         */
        private static List<List<Integer>> findInvalidCycles(List<List<Integer>> cycles, Map<String, Map<String, RelInfo>> relGraph, BiMap<Integer, String> numberEntity) {
            List<List<Integer>> sgnCycles = new ArrayList<>();
            List<List<Integer>> nonEqualCycles = new ArrayList<>();

            for (List<Integer> cycle : cycles) {
                List<RelationshipInfo.RelationshipType> rels = getRelationships(cycle, relGraph, numberEntity);

                List<RelationshipInfo.RelationshipType> types = groupRelationships(rels);

                int level = 0;
                for (RelationshipInfo.RelationshipType type : types) {
                    level = addRelationshipSgn(level, type);
                }

                if (level != 0) {
                    sgnCycles.add(cycle);
                }

                level = 0;
                for (RelationshipInfo.RelationshipType type : rels) {
                    level = addRelationship(level, type);
                }

                if (level != 0) {
                    nonEqualCycles.add(cycle);
                }
            }

            // filter inconsistent cycles
            List<List<Integer>> invalidCycles = new ArrayList<>(sgnCycles);
            // retainAll works here because both lists hold the same cycle objects, so list
            // equality keeps exactly the cycles that are in both.
            invalidCycles.retainAll(nonEqualCycles);

            return invalidCycles;
        }

        /**
         * Reads the edge type for each consecutive pair of cycle members, including last to first.
         * Each type is taken in the direction of the cycle's order.
         */
        private static List<RelationshipInfo.RelationshipType> getRelationships(List<Integer> cycle, Map<String, Map<String, RelInfo>> relGraph, BiMap<Integer, String> numberEntity) {
            List<RelationshipInfo.RelationshipType> ret = new ArrayList<>();

            int size = cycle.size();
            for (int i = 0; i < size; i++) {
                int next = (i == size - 1) ? 0 : i + 1;

                String fromEntityId = numberEntity.get(cycle.get(i));
                String toEntityId = numberEntity.get(cycle.get(next));

                RelInfo ri = relGraph.get(fromEntityId).get(toEntityId);
                ret.add(ri.type);
            }

            return ret;
        }

        /**
         * Keeps an element only when its cyclic successor differs, which leaves the last element
         * of each run of equal types. For example, [N:1, N:1, 1:N] becomes [N:1, 1:N]. A cycle
         * whose types are all equal becomes empty, and its grouped level stays 0.
         */
        private static List<RelationshipInfo.RelationshipType> groupRelationships(List<RelationshipInfo.RelationshipType> rels) {
            List<RelationshipInfo.RelationshipType> ret = new ArrayList<>();

            int size = rels.size();
            for (int i = 0; i < size; i++) {
                int next = (i == size - 1) ? 0 : i + 1;

                RelationshipInfo.RelationshipType type = rels.get(i);
                RelationshipInfo.RelationshipType nextType = rels.get(next);
                if (type != nextType) {
                    ret.add(type);
                }
            }

            return ret;
        }

        /**
         * Like addRelationship, but the result is clamped to -1, 0 or 1 after every step, so long
         * runs in one direction cannot pile up.
         */
        private static int addRelationshipSgn(int level, RelationshipInfo.RelationshipType type) {
            switch (type) {
                case ONE_TO_ONE:
                    return level;

                case ONE_TO_MANY:
                    // fall-through
                case MANY_TO_MANY:
                    return sgn(level + 1);

                case MANY_TO_ONE:
                    return sgn(level - 1);

                default:
                    throw new AssertionError();
            }
        }

        /**
         * An unclamped sum. 1:N and M:N add one, N:1 subtracts one, and 1:1 leaves the level
         * unchanged.
         */
        private static int addRelationship(int level, RelationshipInfo.RelationshipType type) {
            switch (type) {
                case ONE_TO_ONE:
                    return level;

                case ONE_TO_MANY:
                    // fall-through
                case MANY_TO_MANY:
                    return level + 1;

                case MANY_TO_ONE:
                    return level - 1;

                default:
                    throw new AssertionError();
            }
        }

        private static int sgn(int x) {
            if (x > 0) {
                return 1;
            } else if (x < 0) {
                return -1;
            } else {
                return 0;
            }
        }

    }

    /**
     * For every calculated custom field, checks the parent entity and that a script is defined. It
     * then checks each argument field: without a relationship the field must belong to the parent
     * entity, and with one it must belong to either end of that relationship.
     */
    private class CalcFieldIntegrity extends AbstractStep<Void> {

        public CalcFieldIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // Only custom fields whose implementation type DBImplConstants counts as calculated
            // are checked. With none, the step succeeds.
            List<XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> calcFields =
                    schemaDto.customFields.
                    stream().
                    filter(cf -> DBImplConstants.isCalculatedField(cf.info.getImplType())).
                    collect(Collectors.toList());
            if (calcFields.isEmpty()) {
                return SimpleStepResult.successResult("No calculated fields to validate", schemaDto);
            }
            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(calcFields.size());

            int check = 0;
            for (XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>> dtoInfo : calcFields) {
                ++check;

                AbstractFieldInfo<?> field = dtoInfo.info;
                if (field instanceof FieldInfo fi) {
                    String parentId = dtoInfo.dto.getParentId();
                    AbstractEntityInfo<?, ?> aei = XMLMetadataStage.findItem(entities, parentId);
                    if (aei == null) {
                        listResult.addResult(ElementResult.Type.FAILURE,
                                "No entity found for parent id " + parentId + " of Calculated field '" + fi.getName() + "', id " + fi.getId());
                        finishedCheck(check);
                        continue;
                    }
                    FieldInfo.CalculatedTemplateInfo template = fi.getCalculatedTemplate();
                    if (template.getScript() == null) {
                        listResult.addResult(ElementResult.Type.FAILURE, "No script defined for calculated field '"
                                + fi.getName() + "', id " + fi.getId() + " from entity '" + aei.getName() + "', id " + aei.getId());
                        finishedCheck(check);
                        continue;
                    }
                    List<String> entityFieldIds = schemaDto.findEntityFieldIds(parentId);
                    List<FieldInfo.CalcFieldArgInfo> args = template.getCalcFieldArgInfos();
                    List<String> fieldIds = template.getFields();
                    // Arguments and template field ids are paired by index. fieldIds must have at
                    // least as many entries as args, or get throws IndexOutOfBoundsException.
                    int size = args.size();
                    for (int i = 0; i < size; ++i) {
                        FieldInfo.CalcFieldArgInfo arg = args.get(i);
                        String fieldId = fieldIds.get(i);
                        String relId = arg.getRelationshipId();
                        if (relId == null) {
                            if (!entityFieldIds.contains(fieldId)) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Missing field id " + fieldId +
                                        " referenced by Calculated field '" + fi.getName() + "', id " + fi.getId()
                                        + " from entity '" + aei.getName() + "', id " + aei.getId());
                            }
                        } else {
                            // The relationship is matched on the wrapper DTO's item id, not on the
                            // info id that the other steps use.
                            Optional<XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo>> dto = schemaDto.relationships.
                                    stream().
                                    filter(r -> relId.equals(r.dto.getItemId())).
                                    findFirst();
                            if (!dto.isPresent()) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Relationship id " + relId +
                                        " not found - referenced by Calculated field '" + fi.getName() + "', id " + fi.getId()
                                        + " from entity '" + aei.getName() + "', id " + aei.getId());
                            } else {
                                RelationshipInfo rel = dto.get().info;
                                String srcEntityId = rel.getSrcEntityId();
                                String dstEntityId = rel.getDstEntityId();
                                if (!fieldInEntity(srcEntityId, dstEntityId, fieldId)) {
                                    listResult.addResult(ElementResult.Type.FAILURE, "Field id " + fieldId +
                                            " not found in relationship id " + relId + " with source entity id " + srcEntityId
                                            + " and destination entity id " + dstEntityId
                                            + " - referenced by Calculated field '" + fi.getName() + "', id " + fi.getId()
                                            + " from entity '" + aei.getName() + "', id " + aei.getId());
                                }
                            }
                        }
                    }
                } else {
                    throw new IllegalStateException("Field info " + field.getClass().getSimpleName() + " not supported");
                }

                finishedCheck(check);
            }
            return listResult;
        }

        /**
         * True when the field id belongs to the source entity, otherwise checks the destination
         * entity's field ids.
         */
        private boolean fieldInEntity(String srcEntityId, String dstEntityId, String fieldId) {
            List<String> entityFieldIds = schemaDto.findEntityFieldIds(srcEntityId);
            if (entityFieldIds.contains(fieldId)) {
                return true;
            }

            entityFieldIds = schemaDto.findEntityFieldIds(dstEntityId);
            return entityFieldIds.contains(fieldId);
        }

    }

    /**
     * For each view, checks its parent datatree and that every entity and field bound in its
     * widgets exists. Fields may be plain schema fields or custom fields.
     */
    private class ViewIntegrity extends AbstractStep<Void> {

        public ViewIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcCustomItemsDtoInfo<ViewConfigInfo>> views = schemaDto.views;
            if (views.isEmpty()) {
                // An empty view list fails the step, like empty entities, fields and datatrees.
                return SimpleStepResult.failResult("No views to validate", schemaDto);
            }
            List<DataTreeInfo> datatrees = schemaDto.datatrees.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractFieldInfo<?>> fields = schemaDto.fields.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractFieldInfo<?>> customFields = schemaDto.customFields.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(views.size());

            int check = 0;
            for (XMLMetadataStage.IjcCustomItemsDtoInfo<ViewConfigInfo> dtoInfo : views) {
                ++check;
                ViewConfigInfo viewInfo = dtoInfo.info;
                View view = dtoInfo.view;
                String parentId = viewInfo.getParentItemId();
                DataTreeInfo datatree = XMLMetadataStage.findItem(datatrees, parentId);
                // Stays empty when the parent datatree is missing, so the bound-field message then
                // names the view alone.
                String dt = "";
                if (datatree == null) {
                    listResult.addResult(ElementResult.Type.FAILURE,
                            "Missing parent datatree id " + parentId + " for view '"
                            + viewInfo.getName() + "', id " + viewInfo.getId());
                } else {
                    dt = " in datatree '" + datatree.getName() + "', id " + datatree.getId();
                }

                // check all bound fields exist
                Set<FieldReference> boundFields = WidgetUtils.findUsedFields(view);

                List<String[]> missingRefs = new ArrayList<>();
                for (FieldReference boundField : boundFields) {
                    String entityId = boundField.getEntityId();
                    String fieldId = boundField.getFieldId();

                    // Slot 0 holds a missing entity id and slot 1 a missing field id. A reference
                    // is reported only when at least one slot is set.
                    String[] fieldRef = new String[2];

                    AbstractEntityInfo<?, ?> entity = XMLMetadataStage.findItem(entities, entityId);
                    if (entity == null) {
                        fieldRef[0] = entityId;
                    }
                    AbstractFieldInfo<?> field = XMLMetadataStage.findItem(fields, fieldId);
                    if (field == null) {
                        field = XMLMetadataStage.findItem(customFields, fieldId);
                        if (field == null) {
                            fieldRef[1] = fieldId;
                        }
                    }

                    if (fieldRef[0] == null && fieldRef[1] == null) {
                        continue;
                    }

                    missingRefs.add(fieldRef);
                }

                if (!missingRefs.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("View '").append(viewInfo.getName()).append("', id ").append(viewInfo.getId());
                    sb.append(dt).append(" is missing bound ");

                    // Formats each missing reference in brackets. For example, {E9, F3} becomes
                    // "[entity id E9, field id F3]", and {null, F4} becomes "[field id F4]".
                    List<String> pairs = missingRefs.stream().
                            map(r -> ((r[0] != null) ? "entity id " + r[0] : "")
                            + ((r[1] != null) ? ((r[0] != null) ? ", " : "") + "field id " + r[1] : "")).
                            map(s -> "[" + s + "]").
                            toList();

                    sb.append(String.join(", ", pairs));

                    listResult.addResult(ElementResult.Type.FAILURE, sb.toString());
                }

                finishedCheck(check);
            }

            return listResult;
        }

    }

    /**
     * For each list that has values, checks that the stored size matches the value count, that a
     * parent field exists, and that every value is accepted by that field's data convertor.
     */
    private class ListIntegrity extends AbstractStep<Void> {

        public ListIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcCustomItemsDtoInfo<ListInfo>> lists = schemaDto.lists;
            if (lists.isEmpty()) {
                return SimpleStepResult.successResult("No lists to validate", schemaDto);
            }
            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractFieldInfo<?>> fields = schemaDto.fields.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(lists.size());

            int check = 0;
            for (XMLMetadataStage.IjcCustomItemsDtoInfo<ListInfo> dtoInfo : lists) {
                ++check;
                ListInfo list = dtoInfo.info;
                List<String> values = list.getValuesWithoutCache();
                // Lists without values are skipped without any result.
                if (values == null || values.isEmpty()) {
                    // skip lists without values
                    finishedCheck(check);
                    continue;
                }

                int size = list.getSize();
                int realSize = values.size();
                // For example, a declared size of 3 with 2 values gives "has 2 values, but
                // expected 3 values". The list's values are then not checked.
                if (realSize != size) {
                    listResult.addResult(ElementResult.Type.FAILURE, "List '" + list.getName()
                            + "', id " + list.getId() + " has " + realSize + " values, but expected " + size + " values");
                    finishedCheck(check);
                    continue;
                }

                // check list is valid - check values match parent field types
                String parentId = list.getParentItemId();
                // When the parent id names an entity rather than a field, the entity's ID field is
                // used as the type to check the values against.
                AbstractFieldInfo<?> field = XMLMetadataStage.findItem(fields, parentId);
                if (field == null) {
                    AbstractEntityInfo<?, ?> entity = XMLMetadataStage.findItem(entities, parentId);
                    if (entity != null) {
                        String idFieldID = entity.getIDFieldID();
                        field = XMLMetadataStage.findItem(fields, idFieldID);
                    }
                }

                if (field == null) {
                    listResult.addResult(ElementResult.Type.FAILURE, "No parent item id " + parentId
                            + " found for list '" + list.getName() + "', id " + list.getId());
                    finishedCheck(check);
                    continue;
                }

                String fieldType = field.getImplType();
                DFDataConvertor conv = findConvertor(fieldType);
                // A field type without a data-type convertor accepts any values.
                if (conv != null) {
                    // list values must correspond to field type
                    List<String> badValues = new ArrayList<>();
                    for (String value : values) {
                        boolean accepted = conv.checkDataAcceptance(value, null);
                        if (!accepted) {
                            badValues.add(value);
                        }
                    }
                    if (!badValues.isEmpty()) {
                        listResult.addResult(ElementResult.Type.FAILURE, "List '" + list.getName()
                                + "', id " + list.getId() + " for field '" + field.getName() + "', id " + field.getId()
                                + " contains invalid values " + String.join(", ", badValues));
                        finishedCheck(check);
                        continue;
                    }
                }

                finishedCheck(check);
            }
            return listResult;
        }

        /**
         * Uses only the first capability class for the field type. A convertor is returned only
         * when that class is a DFFieldDataTypeCapability, and null otherwise.
         */
        private static DFDataConvertor findConvertor(String fieldType) {
            Class[] capabilities = DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(fieldType);
            if (capabilities != null && capabilities.length > 0) {
                Class dataType = capabilities[0];
                if (DFFieldDataTypeCapability.class.isAssignableFrom(dataType)) {
                    return DIFUtilities.findConvertorFor(dataType);
                }
            }

            return null;
        }

    }

    /**
     * For each query, checks its parent datatree, parses its XML payload, requires an "expression"
     * root, and checks every field, entity and edge id it references.
     */
    private class QueryIntegrity extends AbstractStep<Void> {

        public QueryIntegrity(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcCustomItemsDtoInfo<QueryInfo>> queries = schemaDto.queries;
            if (queries.isEmpty()) {
                return SimpleStepResult.successResult("No queries to validate", schemaDto);
            }
            List<DataTreeInfo> datatrees = schemaDto.datatrees.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<AbstractFieldInfo<?>> fields = schemaDto.fields.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            List<RelationshipInfo> relationships = schemaDto.relationships.
                    stream().
                    map(dto -> dto.info).
                    collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(queries.size());

            int check = 0;
            for (XMLMetadataStage.IjcCustomItemsDtoInfo<QueryInfo> dtoInfo : queries) {
                ++check;
                QueryInfo query = dtoInfo.info;
                String parentId = query.getParentItemId();
                DataTreeInfo datatree = XMLMetadataStage.findItem(datatrees, parentId);
                // A missing parent datatree is reported, but the payload is still parsed and
                // checked.
                if (datatree == null) {
                    listResult.addResult(ElementResult.Type.FAILURE, "Parent datatree id " + parentId
                            + " not found for query '" + query.getName() + "', id " + query.getId());
                }

                String xml = query.getPayload();
                Element root;
                try {
                    root = parseQuery(xml);
                } catch (ParserConfigurationException | SAXException | IOException ex) {
                    listResult.addResult(ElementResult.Type.FAILURE, "Could not parse query '"
                            + query.getName() + "', id " + query.getId());
                    finishedCheck(check);
                    continue;
                }
                String firstTag = root.getTagName();
                if (!"expression".equals(firstTag)) {
                    listResult.addResult(ElementResult.Type.FAILURE, "The first tag is '" + firstTag + "'. Expected 'expression'.");
                    finishedCheck(check);
                    continue;
                }

                List<DFItemInfo> dfitems = findDFItemInfo(root);
                for (DFItemInfo dfitem : dfitems) {
                    switch (dfitem.type) {
                        case FIELD:
                            AbstractFieldInfo<?> field = XMLMetadataStage.findItem(fields, dfitem.id);
                            if (field == null) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Referenced field id " + dfitem.id
                                        + " not found for query '" + query.getName() + "', id " + query.getId());
                            }
                            break;

                        case ENTITY:
                            AbstractEntityInfo<?, ?> entity = XMLMetadataStage.findItem(entities, dfitem.id);
                            if (entity == null) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Referenced entity id " + dfitem.id
                                        + " not found for query '" + query.getName() + "', id " + query.getId());
                            }
                            break;

                        case EDGE:
                            RelationshipInfo relationship = XMLMetadataStage.findItem(relationships, dfitem.id);
                            if (relationship == null) {
                                listResult.addResult(ElementResult.Type.FAILURE, "Referenced relationship id " + dfitem.id
                                        + " not found for query '" + query.getName() + "', id " + query.getId());
                            }
                            break;

                        default:
                            throw new AssertionError("Unknown DFItem type");
                    }
                }

                finishedCheck(check);
            }
            return listResult;
        }

        /**
         * Parses the payload as UTF-8 bytes with a namespace-aware builder from XMLUtils. The
         * element returned by XMLUtils.findFirstChild(doc, null) serves as the root.
         */
        private static Element parseQuery(String content) throws ParserConfigurationException, SAXException, IOException {
            DocumentBuilderFactory f = XMLUtils.createDocumentBuilderFactoryInstance();
            f.setNamespaceAware(true);
            DocumentBuilder db = f.newDocumentBuilder();

            byte[] byteContent = content.getBytes("UTF-8");
            ByteArrayInputStream bais = new ByteArrayInputStream(byteContent);

            Document doc = db.parse(bais);
            Element root = XMLUtils.findFirstChild(doc, null);

            return root;
        }

        /**
         * Kind and id of one item reference found in a query payload.
         */
        private static class DFItemInfo {

            public final TYPE type;
            public final String id;

            public enum TYPE {
                FIELD, ENTITY, EDGE;
            }

            public DFItemInfo(TYPE type, String id) {
                this.type = type;
                this.id = id;
            }

        }

        /**
         * Recurses through the DOM. A "field" element (any case) yields its first child's text as
         * a FIELD id and its entityId attribute as an ENTITY id. An "edge" element yields its
         * first child's text as an EDGE id. Children of these two elements are not searched. For
         * example, a field element with entityId E1 and text F1 gives FIELD F1 and ENTITY E1.
         */
        private static List<DFItemInfo> findDFItemInfo(Node root) {
            List<DFItemInfo> ret = new ArrayList<>();

            if (root instanceof Element elem) {
                String tagName = elem.getTagName();
                if ("field".equalsIgnoreCase(tagName)) {
                    ret.add(new DFItemInfo(DFItemInfo.TYPE.FIELD, elem.getFirstChild().getNodeValue()));
                    ret.add(new DFItemInfo(DFItemInfo.TYPE.ENTITY, elem.getAttribute("entityId")));
                    return ret;
                }

                if ("edge".equalsIgnoreCase(tagName)) {
                    ret.add(new DFItemInfo(DFItemInfo.TYPE.EDGE, elem.getFirstChild().getNodeValue()));
                    return ret;
                }
            }

            NodeList childNodes = root.getChildNodes();
            int length = childNodes.getLength();
            for (int i = 0; i < length; ++i) {
                Node item = childNodes.item(i);
                ret.addAll(findDFItemInfo(item));
            }

            return ret;
        }

    }

}
