/*
 * Runs a database-backed schema: an entity container, the stored descriptions (DTOs) of entities
 * and fields keyed by id, a single-holder structure lock and a lazily scanned map from database
 * tables to table sets. applyOperations walks an operation list in order, runs the DDL through the
 * platform's JdbcTemplate and records DTOs, and keeps each table, sequence or column result under
 * its operation id for the later steps that name it. The added entities and fields are built only
 * after the whole list has run, and each new field is attached to the entity that owns its DTO.
 * rebuildEntity builds an entity straight from given DTOs, and removeEntity can drop its tables
 * before its DTOs are forgotten. The table-set map is cleared whenever entities are added or
 * tables dropped, so the next lookup scans the database again.
 */
package com.beldetia.dif.db.api.schema;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldAbstractImpl;
import com.beldetia.dif.db.api.field.DBStandardField;
import com.beldetia.dif.db.spi.entity.EntityFromDTOProvider;
import com.beldetia.dif.db.spi.field.FieldFromDTOProvider;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.DFVisibilityRestriction;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableModification;
import com.im.ijcs.api.ddl.TableModificationProvider;
import com.im.ijcs.api.ddl.TableSetInfoFromDTOProvider;
import com.im.ijcs.api.ddl.TableSetInfoProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * A schema whose entities live in the tables of one database. Its structure changes as lists of
 * {@link OperationDefinition}s: {@link #applyOperations} runs their DDL and keeps the stored
 * descriptions (DTOs) of the entities and fields, from which the items are built through the
 * providers found in Lookup. The tables of the database are sorted into table sets by the
 * {@link TableSetInfoProvider}s ({@link #getDBItemsCache()}).
 */
public class DBSchemaImpl implements DFSchema, DFCapability {

    private static final Logger LOG = Logger.getLogger(DBSchemaImpl.class.getName());

    private final String id;
    private final String name;
    private final DatabasePlatform platform;
    private final DBEntitiesContainer entities = new DBEntitiesContainer(this);
    /**
     * Entity DTOs by entity id, in insertion order. They stay in step with the entities container
     * through the add, rebuild and remove paths.
     */
    private final Map<String, EntityInfo> entityInfos = new LinkedHashMap<>();
    /**
     * Field DTOs grouped by owning entity id, then by field id. entityOfField reads this map to
     * find which entity a field belongs to.
     */
    private final Map<String, Map<String, FieldInfo>> fieldInfos = new LinkedHashMap<>();
    private final DDLLockable lockable = new DDLLockable();
    private final DBSchemaDataProvider dataProvider = new DBSchemaDataProvider(this);
    /**
     * Created on first request. Creating it runs no scan, since the scan happens on the first
     * table-set lookup.
     */
    private volatile DBItemsCache itemsCache;

    public DBSchemaImpl(String id, String name, DatabasePlatform platform) {
        this.id = id;
        this.name = name;
        this.platform = platform;
    }

    public DatabasePlatform getDatabasePlatform() {
        return platform;
    }

    public DBDatabaseInfo getDBInfo() {
        return platform.getDBInfo();
    }

    /**
     * The table sets of the database, scanned on first use.
     */
    public DBItemsCache getDBItemsCache() {
        if (itemsCache == null) {
            itemsCache = new DBItemsCache();
        }
        return itemsCache;
    }

    /**
     * The table set of the table, or null when the database has no such table.
     */
    public TableSetInfo getTableSetInfo(String dbSchema, String table) {
        return getDBItemsCache().getTableSetInfo(new SchemaQualifiedName(dbSchema, table));
    }

    /**
     * Whether the lock is the one guarding the schema's structure.
     */
    public boolean isDDLLock(DFLock lock) {
        // This compares identity with the most recent lock and does not check whether that lock is
        // still valid.
        return lockable.current == lock;
    }

    /**
     * The stored descriptions of the entity's fields.
     */
    public synchronized List<FieldInfo> getFieldInfos(String entityId) {
        Map<String, FieldInfo> fields = fieldInfos.get(entityId);
        // The result is a copy, so callers cannot change the stored map. An unknown entity id
        // gives an empty list.
        return fields == null ? Collections.<FieldInfo>emptyList() : new ArrayList<>(fields.values());
    }

    // operations

    public void applyOperations(List<OperationDefinition> ops, DFEnvironmentRW env) {
        applyOperations(ops, env, null);
    }

    /**
     * Carries out the operations in order. Entities added by them are built by
     * {@code entityFactory} (or, when null, by the {@link EntityFromDTOProvider}s); fields by the
     * {@link FieldFromDTOProvider}s, or as standard fields when none takes them.
     */
    public synchronized void applyOperations(List<OperationDefinition> ops, DFEnvironmentRW env,
            Function<AbstractEntityInfo, DBEntityAbstractImpl> entityFactory) {
        // Results by operation id: the table name from CREATE_TABLE, the qualified sequence name
        // from ADD_SEQUENCE, and the column from ADD_COLUMN. Later steps find them through their
        // "tableOp", "sequenceOp" and "columnOp" values, so a producing step must come earlier in
        // the list than the step that uses it.
        Map<String, Object> results = new HashMap<>();
        // Entities and fields are only noted here and built after the loop, so their DTOs are all
        // stored before any provider sees them.
        List<String> newEntities = new ArrayList<>();
        List<FieldInfo[]> newFields = new ArrayList<>();
        DFFeedback feedback = env.getFeedback();
        for (OperationDefinition op : ops) {
            LOG.log(Level.FINE, "Applying {0}", op);
            switch (op.getKind()) {
                case CREATE_TABLE:
                    results.put(op.getID(), createTable(op));
                    break;
                case ADD_SEQUENCE: {
                    // A schema "S" and sequence "SEQ" give "S.SEQ". A null schema gives just
                    // "SEQ".
                    String sequence = qualified(op.<String>get("schema"), op.<String>get("sequence"));
                    execute("CREATE SEQUENCE " + sequence);
                    results.put(op.getID(), sequence);
                    break;
                }
                case DROP_SEQUENCE:
                    // A failed drop is ignored only when "ifExists" is Boolean.TRUE. Otherwise the
                    // data-access exception ends the whole call, and the steps before it stay
                    // done.
                    try {
                        execute(platform.sqlDropSequence(qualified(op.<String>get("schema"), op.<String>get("sequence"))));
                    } catch (org.springframework.dao.DataAccessException ex) {
                        if (!Boolean.TRUE.equals(op.get("ifExists"))) {
                            throw ex;
                        }
                    }
                    break;
                case ADD_INDEX:
                    // The index step brings its own action and runs it with the environment's
                    // feedback, issuing no SQL of its own here.
                    op.getAction().accept(feedback);
                    break;
                case ADD_ENTITY: {
                    // The table comes from an earlier CREATE_TABLE result, so the tableOp step
                    // must already have run or table.toString() fails.
                    SchemaQualifiedName table = (SchemaQualifiedName) results.get(op.<String>get("tableOp"));
                    // A sequenceOp key makes the generator "sequence", and its name is added only
                    // when that step left a result. Without the key the generator is "auto".
                    String vgType = op.get("sequenceOp") != null ? "sequence" : "auto";
                    Properties vgProps = new Properties();
                    String sequence = (String) results.get(op.<String>get("sequenceOp"));
                    if (sequence != null) {
                        vgProps.setProperty(DFValueGenerator.Sequence.PROP_SEQUENCE_NAME, sequence);
                    }
                    // A new entity always has exactly one table, given as the text form of its
                    // name, which createTableSetInfo later parses back.
                    addEntityInfo(op, Collections.singletonList(table.toString()), new EntityInfo.ValueGeneratorDTO(vgProps, vgType));
                    newEntities.add(op.get("entityId"));
                    break;
                }
                case PROMOTE_ENTITY: {
                    List<String> tables = new ArrayList<>();
                    // A promoted entity takes every table of its existing table set, in the set's
                    // order, and keeps the value generator the operation supplies.
                    for (SchemaQualifiedName t : op.<TableSetInfo>get("tsi").getTableNames()) {
                        tables.add(t.toString());
                    }
                    addEntityInfo(op, tables, op.get("valueGenerator"));
                    newEntities.add(op.get("entityId"));
                    break;
                }
                case UPDATE_ENTITY: {
                    // The DTO is replaced even when no live entity has that id. A live entity gets
                    // the new DTO at once.
                    EntityInfo newInfo = op.get("new");
                    entityInfos.put(newInfo.getId(), newInfo);
                    DBEntityAbstractImpl entity = (DBEntityAbstractImpl) entities.findItemById(newInfo.getId());
                    if (entity != null) {
                        entity.setXmlBean(newInfo);
                    }
                    break;
                }
                case PROMOTE_FIELD: {
                    FieldInfo fi = new FieldInfo(op.get("fieldId"), op.get("name"), op.get("description"), op.get("type"),
                            op.get("required"), op.<Integer>get("tableIndex"), op.get("columns"),
                            InfoUtils.mapToProps(op.get("xAttributes")));
                    // Fields are kept as one-element arrays, and only element 0 is read after the
                    // loop.
                    newFields.add(new FieldInfo[]{fi});
                    storeField(op.get("entityId"), fi);
                    break;
                }
                case ADD_COLUMN: {
                    TableSetInfo tsi = op.get("tsi");
                    // tableIndex selects the table within the entity's table set, where 0 is the
                    // first table.
                    SchemaQualifiedName table = tsi.getTableNames()[op.<Integer>get("tableIndex")];
                    execute(platform.sqlAddColumn(table.toString(), op.get("column"), op.<Class<?>>get("class").getName(),
                            op.get("nativeType"), op.get("definition"), null, op.<Boolean>get("required")));
                    ((DBEntityAbstractImpl) op.get("entity")).refreshTableSetInfo();
                    // The column name is stored for a later ADD_FIELD that names this step as its
                    // columnOp.
                    results.put(op.getID(), op.get("column"));
                    break;
                }
                case DROP_COLUMN: {
                    TableSetInfo tsi = op.get("tsi");
                    SchemaQualifiedName table = tsi.getTableNames()[op.<Integer>get("tableIndex")];
                    // Unlike ADD_COLUMN, this step neither refreshes the entity's table set nor
                    // records a result.
                    execute("ALTER TABLE " + table + " DROP COLUMN " + op.get("column"));
                    break;
                }
                case ADD_FIELD: {
                    // The column comes from the ADD_COLUMN result. A missing result leaves a
                    // single null in the column list.
                    String column = (String) results.get(op.<String>get("columnOp"));
                    FieldInfo fi = new FieldInfo(op.get("fieldId"), op.get("name"), null, op.get("type"), op.get("required"),
                            op.<Integer>get("tableIndex"), Collections.singletonList(column),
                            InfoUtils.mapToProps(op.get("xAttributes")));
                    newFields.add(new FieldInfo[]{fi});
                    storeField(op.get("entityId"), fi);
                    break;
                }
                case UPDATE_FIELD: {
                    // This step changes live objects right away, so the entity and field must
                    // exist before the call. An entity added in the same list is not built until
                    // after the loop.
                    DBEntityAbstractImpl entity = (DBEntityAbstractImpl) entities.findItemById(op.get("entityId"));
                    DBFieldAbstractImpl field = (DBFieldAbstractImpl) entity.getFields().findItemById(op.get("fieldId"));
                    field.updateNameAndDescription(op.get("name"), op.get("description"));
                    storeField(entity.getId(), field.getXmlBean());
                    break;
                }
                case REMOVE_FIELD: {
                    DBEntityAbstractImpl entity = (DBEntityAbstractImpl) entities.findItemById(op.get("entityId"));
                    DFField field = entity.getFields().findItemById(op.get("fieldId"));
                    entity.getFields().removeItem(field);
                    // The DTO is dropped before the field is invalidated. Like UPDATE_FIELD, this
                    // needs an entity that is already live.
                    fieldInfos.get(entity.getId()).remove(field.getId());
                    ((DBFieldAbstractImpl) field).invalidate();
                    break;
                }
                default:
                    // An unknown kind stops the loop, but the DDL of the steps before it has
                    // already been run.
                    throw new IllegalArgumentException("Unknown operation " + op);
            }
        }
        if (!newEntities.isEmpty()) {
            // Clearing the cache lets the new tables be seen by the next table-set lookup.
            getDBItemsCache().refresh();
        }
        for (String entityId : newEntities) {
            EntityInfo ei = entityInfos.get(entityId);
            // The caller's factory, when given, builds every new entity in this call, and the
            // providers are skipped.
            DBEntityAbstractImpl entity = entityFactory != null ? entityFactory.apply(ei) : createEntity(ei, env);
            entities.add(entity);
        }
        for (FieldInfo[] fi : newFields) {
            // Fields are attached only after all new entities are in the container, so a field of
            // an entity added in this same list still finds its entity.
            String entityId = entityOfField(fi[0].getId());
            DBEntityAbstractImpl entity = (DBEntityAbstractImpl) entities.findItemById(entityId);
            entity.getFields().add(createField(entity, fi[0], env));
        }
    }

    private SchemaQualifiedName createTable(OperationDefinition op) {
        // A missing schema falls back to the platform's default schema.
        String dbSchema = op.get("schema") != null ? op.<String>get("schema") : platform.getDefaultSchemaName();
        SchemaQualifiedName table = new SchemaQualifiedName(dbSchema, op.get("table"));
        // With pkColumn ID, pkFromSequence true and columns ["STRUCTURE CLOB NOT NULL"], the list
        // reads "(ID INTEGER NOT NULL PRIMARY KEY, STRUCTURE CLOB NOT NULL)". With pkFromSequence
        // false, the key type comes from generatedKeyColumnType.
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(op.<String>get("pkColumn"))
                .append(' ').append(op.<Boolean>get("pkFromSequence") ? "INTEGER NOT NULL" : generatedKeyColumnType())
                .append(" PRIMARY KEY");
        // Each entry is a complete column definition, appended as written after a comma.
        for (String col : op.<List<String>>get("columns")) {
            sql.append(", ").append(col);
        }
        execute(sql.append(')').toString());
        return table;
    }

    /**
     * The key column types for PostgreSQL, SQL Server, MySQL and Derby let the database generate
     * key values. Any other platform gets a plain INTEGER NOT NULL.
     */
    private String generatedKeyColumnType() {
        DBType type = getDBInfo().getDBType();
        switch (type) {
            case POSTGRESQL:
                return "SERIAL";
            case SQLSERVER:
                return "INT IDENTITY";
            case MYSQL:
                return "INTEGER AUTO_INCREMENT";
            case DERBY:
                return "INTEGER GENERATED BY DEFAULT AS IDENTITY";
            default:
                return "INTEGER NOT NULL";
        }
    }

    private void addEntityInfo(OperationDefinition op, List<String> tables, EntityInfo.ValueGeneratorDTO vg) {
        List<PropInfo> props = InfoUtils.mapToProps(op.get("props"));
        EntityInfo ei = new EntityInfo(op.get("entityId"), op.get("name"), op.get("description"), op.get("type"),
                new AbstractEntityInfo.PrimaryKeyColumnDTO(op.get("pkColumn"), op.get("idFieldId")), tables, vg, props);
        entityInfos.put(ei.getId(), ei);
        // A fresh field map replaces any earlier one for this id, so re-adding an entity drops the
        // field DTOs it had.
        fieldInfos.put(ei.getId(), new LinkedHashMap<>());
    }

    private void storeField(String entityId, FieldInfo fi) {
        // An entity with no field map gets one created here. A field id already present has its
        // DTO replaced.
        fieldInfos.computeIfAbsent(entityId, k -> new LinkedHashMap<>()).put(fi.getId(), fi);
    }

    private String entityOfField(String fieldId) {
        // The search follows insertion order and returns the first entity holding the field id. It
        // throws when none holds it.
        for (Map.Entry<String, Map<String, FieldInfo>> e : fieldInfos.entrySet()) {
            if (e.getValue().containsKey(fieldId)) {
                return e.getKey();
            }
        }
        throw new IllegalStateException("No entity of field " + fieldId);
    }

    private void execute(String sql) {
        LOG.log(Level.INFO, "Executing {0}", sql);
        // JdbcTemplate reports failures as Spring DataAccessException. That is the exception the
        // DROP_SEQUENCE step catches.
        platform.getJdbcTemplate().execute(sql);
    }

    private static String qualified(String dbSchema, String name) {
        return dbSchema == null ? name : dbSchema + "." + name;
    }

    // items from their stored descriptions

    /**
     * Builds the entity and its fields from their stored descriptions, as when the schema is
     * opened, and puts it in place of the one of the same id.
     */
    public synchronized DBEntityAbstractImpl rebuildEntity(EntityInfo ei, List<FieldInfo> fields, DFEnvironmentRW env) {
        // An old entity of the same id is taken out of the container before the new one is built.
        DFEntity old = entities.findItemById(ei.getId());
        if (old != null) {
            entities.removeItem(old);
        }
        entityInfos.put(ei.getId(), ei);
        // The field DTOs are reset and then stored again in the order given, together with the
        // fields built from them.
        fieldInfos.put(ei.getId(), new LinkedHashMap<>());
        DBEntityAbstractImpl entity = createEntity(ei, env);
        entities.add(entity);
        for (FieldInfo fi : fields) {
            storeField(ei.getId(), fi);
            entity.getFields().add(createField(entity, fi, env));
        }
        return entity;
    }

    private DBEntityAbstractImpl createEntity(EntityInfo ei, DFEnvironmentRW env) {
        TableSetInfo tsi = createTableSetInfo(ei);
        // Providers are tried in Lookup order, and the first non-null entity wins. If every
        // provider returns null, the call fails.
        for (EntityFromDTOProvider p : Lookup.getDefault().lookupAll(EntityFromDTOProvider.class)) {
            DBEntityAbstractImpl e = p.createEntity(this, ei, tsi, env);
            if (e != null) {
                return e;
            }
        }
        throw new IllegalStateException("No provider builds entities of type " + ei.getImplType());
    }

    private DFField createField(DBEntityAbstractImpl entity, AbstractFieldInfo fi, DFEnvironmentRW env) {
        for (FieldFromDTOProvider p : Lookup.getDefault().lookupAll(FieldFromDTOProvider.class)) {
            // The first provider that returns a field wins. Without one, the DTO must be a
            // FieldInfo to become a standard field.
            DFField f = p.createField(null, entity, fi, env);
            if (f != null) {
                return f;
            }
        }
        return DBStandardField.create(entity, (FieldInfo) fi);
    }

    /**
     * The table set of the stored entity, read from the database now: from the
     * {@link TableSetInfoFromDTOProvider}s, else a standard single table set.
     */
    public TableSetInfo createTableSetInfo(EntityInfo ei) {
        List<DBTableInfo> tables = new ArrayList<>();
        // Each stored table name is parsed and its table info is read now, without progress
        // feedback.
        for (String t : ei.getTables()) {
            SchemaQualifiedName n = SchemaQualifiedName.valueOf(t);
            tables.add(platform.buildTableInfo(n.getSchema(), n.getTable(), DBTableInfo.Type.TABLE, DFFeedback.DEV_NULL));
        }
        for (TableSetInfoFromDTOProvider p : Lookup.getDefault().lookupAll(TableSetInfoFromDTOProvider.class)) {
            TableSetInfo tsi = p.createTsi(ei, tables);
            if (tsi != null) {
                return tsi;
            }
        }
        // When no provider takes the DTO, only the first table is used. An entity without tables
        // ends in an index error here.
        return new StandardTableSetInfo(tables.get(0));
    }

    /**
     * Removes the entity; with {@code destroyArtefacts} its tables are dropped by the
     * {@link TableModification} of its table set.
     */
    public synchronized void removeEntity(DBEntityAbstractImpl entity, boolean destroyArtefacts, DFEnvironmentRW env) {
        // The DDL lock is tested before anything is dropped or removed.
        com.beldetia.dif.db.api.locking.DBLockingUtilities.testDDLLock(this, env);
        if (destroyArtefacts) {
            TableSetInfo tsi = entity.getTableSetInfo();
            TableModification tm = null;
            // The first provider that returns a table modification for this table set and platform
            // is used.
            for (TableModificationProvider p : Lookup.getDefault().lookupAll(TableModificationProvider.class)) {
                tm = p.getTableModification(tsi, platform);
                if (tm != null) {
                    break;
                }
            }
            if (tm == null) {
                throw new IllegalStateException("No table modification for " + tsi.getType());
            }
            tm.dropTableSet(env.getFeedback());
            // The cache is cleared so that the dropped tables no longer appear in table-set
            // lookups.
            getDBItemsCache().refresh();
        }
        // The container entry and both DTO maps are cleared before the entity is invalidated,
        // whether or not its tables were dropped.
        entities.removeItem(entity);
        entityInfos.remove(entity.getId());
        fieldInfos.remove(entity.getId());
        entity.invalidate();
    }

    // DFSchema

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setName(String name, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setDescription(String description, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getType() {
        return "db_schema";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Handle<? extends DFItem> getHandle() {
        // Each call makes a new handle that carries the schema id and resolves to this schema
        // instance.
        return new Handle<DFSchema>() {
            @Override
            public Object getId() {
                return id;
            }

            @Override
            public DFSchema getInstance() {
                return DBSchemaImpl.this;
            }
        };
    }

    @Override
    public List<DFCapability> getCapabilities() {
        // The schema is its own only capability.
        return Collections.<DFCapability>singletonList(this);
    }

    @Override
    public void addCapability(DFCapability cap) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean isPropertyEditable(String propertyName) {
        return false;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public DFSchema getSchema() {
        return this;
    }

    @Override
    public DBEntitiesContainer getEntities() {
        return entities;
    }

    @Override
    public DFContainer<DFRelationship> getRelationships() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFContainer<DFDataTree> getDataTrees() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFContainer<DFScript> getScripts() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFContainer<DFVisibilityRestriction> getVisibilityRestrictions() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public <E extends DFItem> E findItemById(String itemId, Class<E> filter) {
        // Entities are checked in container order, the entity itself first and then its fields. An
        // entity whose id matches but fails the filter does not stop the search. The result is
        // null when nothing matches.
        for (DFEntity e : entities.getItems()) {
            if (e.getId().equals(itemId) && filter.isInstance(e)) {
                return filter.cast(e);
            }
            DFField f = e.getFields().findItemById(itemId);
            if (f != null && filter.isInstance(f)) {
                return filter.cast(f);
            }
        }
        return null;
    }

    @Override
    public DFSchemaDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public DFSchemaProvider getSchemaProvider() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public DFLockable getUserLockable() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFLockable getUserLockable(DFUserItem item) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * The table sets of the database: each table of the schemas in use goes to the set of the
     * first {@link TableSetInfoProvider} that finds its primary table, else to a standard set of
     * its own.
     */
    public final class DBItemsCache {

        /**
         * Null means not scanned yet. refresh sets it back to null.
         */
        private volatile Map<SchemaQualifiedName, TableSetInfo> tableSets;

        public TableSetInfo getTableSetInfo(SchemaQualifiedName table) {
            // A local copy keeps a refresh on another thread from turning the map to null while it
            // is being used.
            Map<SchemaQualifiedName, TableSetInfo> sets = tableSets;
            if (sets == null) {
                sets = scan();
                tableSets = sets;
            }
            for (Map.Entry<SchemaQualifiedName, TableSetInfo> e : sets.entrySet()) {
                // Table names match without regard to case. A lookup with no schema matches the
                // first table of that name in scan order, whatever its schema.
                if (e.getKey().getTable().equalsIgnoreCase(table.getTable())
                        && (table.getSchema() == null || table.getSchema().equalsIgnoreCase(e.getKey().getSchema()))) {
                    return e.getValue();
                }
            }
            return null;
        }

        public void refresh() {
            tableSets = null;
        }

        private Map<SchemaQualifiedName, TableSetInfo> scan() {
            // Only the platform's default schema is scanned.
            String dbSchema = platform.getDefaultSchemaName();
            Map<String, DBTableInfo> tables = platform.buildTableInfosEager(dbSchema, DFFeedback.DEV_NULL);
            List<TableSetInfoProvider> providers = new ArrayList<>(Lookup.getDefault().lookupAll(TableSetInfoProvider.class));
            for (TableSetInfoProvider p : providers) {
                // Every provider is initialised with the platform before any table is offered to
                // it.
                p.init(platform);
            }
            Map<SchemaQualifiedName, TableSetInfo> sets = new LinkedHashMap<>();
            TableSetInfoProvider.Context ctx = new TableSetInfoProvider.Context() {
            };
            // The accessor is set globally while providers build table sets and is cleared in
            // finally, even if a provider throws.
            TableManagerAccessor.set(new TableManagerAccessor() {
                @Override
                public com.im.commons.db.DatabasePlatform getDatabasePlatform() {
                    return platform;
                }
            });
            try {
                for (DBTableInfo table : tables.values()) {
                    TableSetInfo tsi = null;
                    for (TableSetInfoProvider p : providers) {
                        // The first provider that finds a primary table for this table builds the
                        // set from that primary and all scanned tables. Each table gets its own
                        // entry, so the tables of one set get separately built objects.
                        DBTableInfo primary = p.findPrimaryTable(table, ctx);
                        if (primary != null) {
                            tsi = p.createTableSetInfo(primary, tables);
                            break;
                        }
                    }
                    // A table that no provider claims becomes a standard set of its own.
                    sets.put(new SchemaQualifiedName(table), tsi != null ? tsi : new StandardTableSetInfo(table));
                }
            } finally {
                TableManagerAccessor.set(null);
            }
            return sets;
        }
    }

    /**
     * The lock guarding the schema's structure: one holder at a time. Its listeners are told of
     * each locking and unlocking (property {@code "locked"}).
     */
    private final class DDLLockable implements DFLockable {

        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        /**
         * The most recent lock, kept even after it is released.
         */
        private volatile DFLock current;

        @Override
        public synchronized DFLock obtainLock(String reason) throws AlreadyLockedException {
            // A lock is refused only while the current one is still valid, and the exception
            // carries the holder's reason. A released lock is simply replaced.
            if (current != null && current.isValid()) {
                throw new AlreadyLockedException(this, current.getReason(), null);
            }
            DFLock lock = new DFLock() {
                private volatile boolean valid = true;

                @Override
                public boolean isValid() {
                    return valid;
                }

                @Override
                public void release() {
                    // Release only marks this lock invalid and tells listeners "locked" went from
                    // true to false. current keeps pointing at it until the next lock replaces it.
                    valid = false;
                    pcs.firePropertyChange("locked", true, false);
                }

                @Override
                public String getReason() {
                    return reason;
                }
            };
            current = lock;
            // Listeners hear "locked" change from false to true after the new lock is in place.
            pcs.firePropertyChange("locked", false, true);
            return lock;
        }

        @Override
        public boolean isLocked() {
            return current != null && current.isValid();
        }

        @Override
        public boolean isLockedForever() {
            return false;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener pcl) {
            pcs.addPropertyChangeListener(pcl);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener pcl) {
            pcs.removePropertyChangeListener(pcl);
        }
    }
}
