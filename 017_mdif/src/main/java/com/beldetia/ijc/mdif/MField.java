/*
 * Models one field of an entity: its id, name, required flag, default value, value class, sort and
 * query flags, convertor, and the database column, table and join it maps to. The constructor
 * registers extended attributes and a pick-list capability. The pick-list bridge keeps properties
 * in memory and forwards change events to this field's listeners. Table details come from an
 * explicit override or else from the entity's DBEntityCapability, and getTable, getDBSchemaName
 * and getSchemaPlusTable all go through getTableInfo. The column exists only after setName or
 * setDBColumn, so the sort helpers return empty arrays until then, while the static factories
 * build fields with name, class, type string and data-type capability already set.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.MoreObjects;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;

import groovy.lang.Closure;
import groovy.lang.GroovyShell;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.mockito.Mockito;

public class MField extends MItem implements DFField, DBFieldCapability {

    /**
     * Owning entity, fixed at construction; toString reads its name, so it must not be null when
     * toString is called.
     */
    private final DFEntity entity;
    private Required required;
    private DefaultValue defaultValue;
    private Class<?> fieldClass;
    private boolean sortable;
    /**
     * Queryable defaults to true while sortable defaults to false; the short createField form sets
     * both to true.
     */
    private boolean queryable = true;
    private DFDataConvertor convertor;
    private final MFieldBridge fieldBridge;
    private MDBColumn dbColumn;
    private final MXAttributes xAttributeCapabilityImpl = new MXAttributes();
    /**
     * Starts as SQLJoin.NO_JOIN and setJoin maps null back to it, so getJoin never returns null.
     */
    private final AtomicReference<SQLJoin> joinRef = new AtomicReference<>(SQLJoin.NO_JOIN);
    /**
     * Null means no override; getTableInfo then falls back to the entity's first table info.
     */
    private final AtomicReference<DBTableInfo> tableInfoRef = new AtomicReference<>();
    private DBValueHandler<?> valueHandler;

    public MField(DFEntity entity, String id) {
        this(entity, id, null);
    }

    /**
     * Required starts as FALSE. After this constructor the capabilities are, in order, the item
     * itself, custom properties and the login service (all from MItem), then extended attributes,
     * then the pick-list capability, which needs the bridge built just before it.
     */
    public MField(DFEntity entity, String id, DFDataConvertor convertor) {
        super(id);
        this.entity = entity;
        this.required = Required.FALSE;
        this.convertor = convertor;
        addCapability(xAttributeCapabilityImpl);

        this.fieldBridge = new MFieldBridge();
        addCapability(new DFFieldPickListCapability(this, fieldBridge));
    }

    /**
     * In-memory FieldBridge for the pick-list capability: properties live in one Properties object
     * for the field's lifetime.
     */
    private class MFieldBridge implements DFFieldPickListCapability.FieldBridge {
        private Properties prop = new Properties();

        @Override
        public void checkLock(DFEnvironmentRW env) {
        }

        @Override
        public Properties load() {
            // Returns the live Properties object itself, so changes made by the caller show up in
            // later loads and stores.
            return prop;
        }

        @Override
        public void store(Properties propsToSet, Set<String> propsToClear, DFEnvironmentRW env) {
            // Sets are applied before clears, so a key present in both propsToSet and propsToClear
            // ends up removed; e.g. setting "a"="1" while clearing "a" leaves no "a".
            for (String key : propsToSet.stringPropertyNames()) {
                String value = propsToSet.getProperty(key);
                prop.put(key, value);
            }

            for (String key : propsToClear) {
                prop.remove(key);
            }
        }

        @Override
        public void updatePickList() {
        }

        @Override
        public List executeScript(String loaderScript) {
            GroovyShell gsh = new GroovyShell();
            gsh.evaluate(loaderScript);
            Closure<List> c = (Closure) gsh.getVariable("loadValues");
            List result = c.call(null, null);
            return result;
        }

        @Override
        public void firePropertyChangeEvent(String propName, Object oldValue, Object newValue) {
            // Forwards to the outer field so listeners registered through
            // MField.addPropertyChangeListener see pick-list property changes.
            MField.this.firePropertyChange(propName, oldValue, newValue);
        }
    }

    public DFFieldPickListCapability.FieldBridge getFieldBridge() {
        return fieldBridge;
    }

    @Override
    public void setName(String name) {
        // super.setName fires the "name" change event, then the column is replaced by one named
        // after the new name; the two-argument setName inherited from MItem does neither.
        super.setName(name);
        setDBColumn(new MDBColumn(name)); //update column name                
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    @Deprecated
    public boolean isDistinctValues() {
        return false;
    }

    @Override
    @Deprecated
    public void setDistinctValues(boolean distinctValues, DFEnvironmentRW env) {
        throw new IllegalStateException();
    }

    @Override
    public Required getRequired() {
        return required;
    }

    @Override
    public void setRequired(Required required, DFEnvironmentRW env) {
        this.required = required;
    }

    @Override
    public Required[] getValidRequiredValues() {
        return Required.values();
    }

    @Override
    public DefaultValue getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setDefaultValue(DefaultValue defaultValue, DFEnvironmentRW env) {
        this.defaultValue = defaultValue;
    }

    public Class<?> getFieldClass() {
        return fieldClass;
    }

    public void setFieldClass(Class<?> fieldClass) {
        this.fieldClass = fieldClass;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isQueryable() {
        return queryable;
    }

    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    public void setConvertor(DFDataConvertor convertor) {
        this.convertor = convertor;
    }

    @Override
    public DFDataConvertor getConvertor() {
        return convertor;
    }

    @Override
    public Handle<DFField> getHandle() {
        // Unchecked narrowing of the handle built in MItem, whose instance is this field.
        return (Handle<DFField>) super.getHandle();
    }

    @Override
    public Map<String, String> getXAttributes() {
        return xAttributeCapabilityImpl.getXAttributes();
    }

    @Override
    public void putXAttribute(String attrKey, String value, DFEnvironmentRW env) {
        xAttributeCapabilityImpl.putXAttribute(attrKey, value, env);
    }

    public static MField createField(final DFEntity entity, final String fieldId, final String fieldName,
            final Class<?> fieldClass, Class<? extends DFFieldDataTypeCapability> capClass) {
        // Short form with sortable and queryable both true.
        return createField(entity, fieldId, fieldName, true, true, fieldClass, capClass);
    }

    public static MField createField(final DFEntity entity, final String fieldId, final String fieldName,
            final boolean sortable, final boolean queryable,
            final Class<?> fieldClass, Class<? extends DFFieldDataTypeCapability> capClass) {
        // The convertor is looked up from the data-type capability class.
        MField mfield = new MField(entity, fieldId, DIFUtilities.findConvertorFor(capClass));
        // setName runs first, which also creates the column named fieldName.
        mfield.setName(fieldName);
        mfield.setFieldClass(fieldClass);
        // A Mockito mock of capClass is registered as the field's data-type capability.
        mfield.addCapability((DFCapability) Mockito.mock(capClass));
        mfield.setSortable(sortable);
        mfield.setQueryable(queryable);
        // The type string is the simple class name, e.g. Integer.class gives "Integer"; fieldClass
        // must not be null here.
        mfield.setType(fieldClass.getSimpleName());
        return mfield;
    }

    public static MField getOrCreateIntegerField(DFEntity entity, String fieldName, String columnName, String fieldId) {
        // Lookup by id; the cast assumes the entity's fields are MField instances.
        MField field = (MField) entity.getFields().findItemById(fieldId);
        if (field == null) {
            MEnvironment env = new MEnvironment();
            // A newly created field is built with a fresh MEnvironment, and its assigned id is
            // then replaced by fieldId.
            field = (MField) DFFields.createIntegerField(entity, fieldName, columnName, env);
            field.setId(fieldId);
        }
        return field;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", getId()).add("name", getName()).add("fieldClass", getFieldClass()).add("entity", getEntity().getName()).toString();
    }

    /**
     * @param tableInfo will override entity's default tableinfo.
     */
    public void setTableInfo(DBTableInfo tableInfo) {
        tableInfoRef.set(tableInfo);
    }

    @Override
    public DBTableInfo getTableInfo() {
        // An explicit override from setTableInfo wins; otherwise the first element of the entity
        // capability's table infos is used.
        DBTableInfo tableInfo = tableInfoRef.get();
        if (tableInfo != null) {
            return tableInfo;
        }
        DBEntityCapability dbec = (DBEntityCapability) DIFUtilities.findCapability(getEntity(), DBEntityCapability.class);
        if (dbec != null) {
            return dbec.getTableInfos()[0];
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTable() {
        return getTableInfo().getName();
    }

    @Override
    public String getDBSchemaName() {
        return getTableInfo().getSchema();
    }

    @Override
    public SchemaQualifiedName getSchemaPlusTable() {
        return new SchemaQualifiedName(getTableInfo());
    }

    @Override
    public List<DBColumn> getColumns() {
        // Empty until setName or setDBColumn has run; otherwise a one-element list holding the
        // current column.
        return dbColumn == null ? Collections.emptyList() :
                Collections.singletonList(dbColumn);
    }

    @Override
    public Class[] getColumnClasses() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String[] getSortColumnNames(boolean isAscending) {
        List<DBColumn> columns = getColumns();
        // At most one sort column: the single column's name, or an empty array when there is no
        // column; isAscending plays no part in the names.
        return columns.isEmpty() ? new String[0] :
                new String[]{getColumns().get(0).getColumnName()};
    }

    @Override
    public boolean[] getSortColumnsAscDesc(boolean isAscending) {
        List<DBColumn> columns = getColumns();
        // Kept parallel to getSortColumnNames, with the same length and holding the requested
        // direction; e.g. isAscending=false gives {false} when a column exists.
        return columns.isEmpty() ? new boolean[0] :
                new boolean[]{isAscending};
    }

    @Override
    public DBValueHandler<?> getValueHandler() {
        return valueHandler;
    }

    public void setValueHandler(DBValueHandler<?> valueHandler) {
        this.valueHandler = valueHandler;
    }

    public void setDBColumn(MDBColumn column) {
        this.dbColumn = column;
    }

    public void setJoin(SQLJoin join) {
        joinRef.set(join == null ? SQLJoin.NO_JOIN : join);
    }

    @Override
    public SQLJoin getJoin() {
        return joinRef.get();
    }

}
