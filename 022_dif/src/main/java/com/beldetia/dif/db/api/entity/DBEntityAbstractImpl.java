/*
 * Represents one entity backed by a set of database tables and holds what the schema keeps about
 * it: the stored entity info, its table set and a container of its fields. When no table set is
 * given, it is built lazily from the stored info through the schema on first use, and
 * refreshTableSetInfo rebuilds it on demand. getTableInfos, getTableName and getJoins all read
 * through that set. setXmlBean swaps the stored info and replaces the extra attributes under a
 * lock on their map, so getXAttributes returns either the old set or the new one. By default the
 * structure search hooks offer no options, no standardizer and no index.
 */
package com.beldetia.dif.db.api.entity;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFOperator;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the entities over database tables. The table set comes from the schema (rebuilt from
 * the stored entity when not given); the fields are in {@link #getFields()}.
 */
public abstract class DBEntityAbstractImpl extends DBItemAbstractImpl implements DFEntity, DBEntityCapability {

    private final DBSchemaImpl schema;
    /**
     * Volatile, so a replacement made by setXmlBean is visible to other threads that read
     * getIdField or getXmlBean, without locking.
     */
    private volatile EntityInfo dto;
    /**
     * Null when the constructor got no table set; getTableSetInfo then builds it from dto on first
     * access.
     */
    private volatile TableSetInfo tableSetInfo;
    private final DBFieldsContainer fields;
    /**
     * Insertion-ordered. Every access locks on the map itself, because setXmlBean replaces its
     * content in two steps.
     */
    private final Map<String, String> xAttributes = new LinkedHashMap<>();

    protected DBEntityAbstractImpl(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tableDesc, DFEnvironmentRW env) {
        super(dto.getId(), dto.getName(), dto.getDescription());
        this.schema = schema;
        this.dto = dto;
        this.tableSetInfo = tableDesc;
        // Starts empty; fields are added later through DBFieldsContainer.add.
        this.fields = new DBFieldsContainer(this);
    }

    /**
     * The type of the table sets of this entity, as the table set infos name it.
     */
    protected abstract String getTableManagerTableType();

    @Override
    public DBSchemaImpl getSchemaImpl() {
        return schema;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public DBFieldsContainer getFields() {
        return fields;
    }

    @Override
    public DFContainer<DFList> getLists() {
        throw new UnsupportedOperationException("Lists are not kept in the database framework here");
    }

    @Override
    public DFField getIdField() {
        EntityInfo.PrimaryKeyColumnDTO pk = dto.getPrimaryKeyColumn();
        // Resolves the primary key's field id against this entity's fields. Gives null when the
        // stored info has no primary key column or no field with that id is in the container.
        return pk == null ? null : fields.findItemById(pk.getIdFieldId());
    }

    @Override
    public EntityInfo getXmlBean() {
        return dto;
    }

    /**
     * Takes the stored entity the schema changed: name, description and extra attributes.
     */
    public void setXmlBean(EntityInfo newDto) {
        this.dto = newDto;
        synchronized (xAttributes) {
            // Cleared first so that attributes dropped from the new info do not linger. Clear and
            // fill share one lock, so getXAttributes never sees the map half filled.
            xAttributes.clear();
            xAttributes.putAll(com.im.ijcs.api.ddl.dto.InfoUtils.propsToMap(newDto.getXAttributes()));
        }
        updateNameAndDescription(newDto.getName(), newDto.getDescription());
    }

    public void initXAttributes(Map<String, String> attrs, DFEnvironmentRW env) {
        synchronized (xAttributes) {
            // Merges without clearing: keys already present are overwritten and all others are
            // kept.
            xAttributes.putAll(attrs);
        }
    }

    public Map<String, String> getXAttributes() {
        synchronized (xAttributes) {
            // Returns a read-only snapshot copied under the lock, so later changes by setXmlBean
            // do not show through it and callers can iterate it without locking.
            return Collections.unmodifiableMap(new LinkedHashMap<>(xAttributes));
        }
    }

    public TableSetInfo getTableSetInfo() {
        // Built once from the current dto. A later setXmlBean does not reset it; only
        // refreshTableSetInfo picks up a changed dto.
        if (tableSetInfo == null) {
            tableSetInfo = schema.createTableSetInfo(dto);
        }
        return tableSetInfo;
    }

    /**
     * Reads the tables again from the database (after a column was added or dropped).
     */
    public void refreshTableSetInfo() {
        // Unlike getTableSetInfo, this always rebuilds and replaces any set already held.
        tableSetInfo = schema.createTableSetInfo(dto);
    }

    @Override
    public DBTableInfo[] getTableInfos() {
        return getTableSetInfo().getTableInfos();
    }

    @Override
    public String getTableName() {
        // Takes the first table name of the set; a set with no table names throws
        // ArrayIndexOutOfBoundsException here.
        return getTableSetInfo().getTableNames()[0].getTable();
    }

    @Override
    public void setTableName(String tableName, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Renaming the table is not supported");
    }

    @Override
    public DBTableInfo claimTableOwnership(String dbSchemaName, String table) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean canDrop() {
        return true;
    }

    @Override
    public SQLJoin[] getJoins() {
        return getTableSetInfo().getJoins();
    }

    @Override
    public DFItem.Handle<DFEntity> getHandle() {
        // Makes a new handle on each call. The handle always resolves to this same instance and
        // does not look the entity up by id.
        return new DFItem.Handle<DFEntity>() {
            @Override
            public Object getId() {
                return DBEntityAbstractImpl.this.getId();
            }

            @Override
            public DFEntity getInstance() {
                return DBEntityAbstractImpl.this;
            }
        };
    }

    public String getTooltip() {
        return getName();
    }

    /**
     * Whether a value of the field must be given on insert.
     */
    public boolean isMandatoryField(DFField field) {
        // Only TRUE counts; any other Required value means the field is not mandatory.
        return field.getRequired() == DFField.Required.TRUE;
    }

    /**
     * The standardizer configuration of the entity's structures, or null for none.
     */
    public String getStandardizerConfig() {
        return null;
    }

    /**
     * Whether a search with the operator takes structure search options.
     */
    public boolean supportsOptions(DFOperator operator) {
        return false;
    }

    /**
     * The search options for a search with the operator, starting from the old options.
     */
    public JChemSearchOptions newJChemSearchOptionsFromOld(JChemSearchOptions oldOptions, DFOperator op) {
        // By default the old options pass through unchanged, and null stays null.
        return oldOptions;
    }

    /**
     * Creates the entity's structure index, when it has one.
     */
    public void createCartridgeIndex(DFFeedback feedback) {
    }
}
