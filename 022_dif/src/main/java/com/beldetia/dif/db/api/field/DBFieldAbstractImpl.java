/*
 * Maps a field of a database entity onto one or more columns of one table in the entity's table
 * set, chosen by tableIndex. init is called once after construction. It stores the entity, type,
 * column names and extra attributes, and builds the data type capability, which supplies the value
 * class and the required flag. Table, schema, columns and join are read through the entity at call
 * time, so they follow refreshTableSetInfo. The same value is written to every column of the field
 * and read back from the first, and most setters refuse with UnsupportedOperationException.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.beans.PropertyChangeListener;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Base of the fields whose values are in columns of their entity's tables. Call
 * {@link #init} once after construction.
 */
public abstract class DBFieldAbstractImpl extends FieldAbstract implements DBFieldCapability {

    private DBEntityAbstractImpl entity;
    private String type;
    /**
     * Holds its own copy made in init; getters hand out clones, so callers cannot change it.
     */
    private String[] colNames;
    /**
     * Position of the field's table in the entity's table infos and in its joins; both arrays are
     * indexed by it.
     */
    private int tableIndex;
    private Map<String, String> xAttributes;
    private DBFieldDataTypeAbstractImpl dataType;

    protected DBFieldAbstractImpl(String id, String name, String description) {
        super(id, name, description);
    }

    protected final void init(DFEntity parent, String type, String[] colNames, int tableIndex, List<PropInfo> xAttrs) {
        // The cast throws ClassCastException for a parent that is not a DBEntityAbstractImpl.
        this.entity = (DBEntityAbstractImpl) parent;
        this.type = type;
        this.colNames = colNames.clone();
        this.tableIndex = tableIndex;
        this.xAttributes = InfoUtils.propsToMap(xAttrs);
        // Receives the caller's array, not the clone; the type string chooses the capability.
        this.dataType = createFieldType(type, parent, colNames, xAttrs);
        addCapability(dataType);
    }

    /**
     * The data type of the field, from the part of its type after '#'.
     */
    protected DBFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, String[] colNames, List<PropInfo> xAttrs) {
        // The capability type is derived from the type string through DBImplPrivateConstants. The
        // cast requires the created type to extend DBFieldDataTypeAbstractImpl.
        return (DBFieldDataTypeAbstractImpl) DBSchemaUtilities.createBasicFieldType(entity,
                DBImplPrivateConstants.getCapabilityType(type), colNames, xAttrs);
    }

    @Override
    protected com.beldetia.dif.db.api.item.DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FUpdater(this);
    }

    public DBFieldDataTypeAbstractImpl getDataType() {
        return dataType;
    }

    @Override
    public DBEntityAbstractImpl getEntityImpl() {
        return entity;
    }

    @Override
    public DBSchemaImpl getSchemaImpl() {
        return entity.getSchemaImpl();
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public String getType() {
        return type;
    }

    public int getTableIndex() {
        return tableIndex;
    }

    @Override
    public FieldInfo getXmlBean() {
        // Maps by constant name, so every DFField.Required value needs a same-named
        // AbstractFieldInfo.Required constant, or valueOf throws IllegalArgumentException.
        AbstractFieldInfo.Required req = AbstractFieldInfo.Required.valueOf(getRequired().name());
        // Builds a new info on each call from the field's current state.
        return new FieldInfo(getId(), getName(), getDescription(), type, req, tableIndex, Arrays.asList(colNames),
                InfoUtils.mapToProps(xAttributes));
    }

    /**
     * Adds the operations that remove the field; with {@code deleteDatabaseArtifacts} its columns
     * are dropped too.
     */
    public void removeField(List<OperationDefinition> ops, boolean deleteDatabaseArtifacts) {
        // The field removal step always comes first; the column drops follow in the field's column
        // order.
        ops.add(OperationDefinitionFactory.removeField(getSchemaImpl().getId(), entity.getId(), getId()));
        if (deleteDatabaseArtifacts) {
            for (String col : colNames) {
                // Each drop addresses the table through the entity's current table set and this
                // field's tableIndex.
                ops.add(OperationDefinitionFactory.dropColumn(entity.getTableSetInfo(), tableIndex, col));
            }
        }
    }

    // DBFieldCapability

    @Override
    public DBTableInfo getTableInfo() {
        // Read through the entity each time, so a refreshed table set is seen at once.
        return entity.getTableInfos()[tableIndex];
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
        DBTableInfo ti = getTableInfo();
        List<DBColumn> cols = new ArrayList<>();
        for (String name : colNames) {
            // A column missing from the table info gets null info; such a Column reports its
            // stored name and isColumnValid returns false.
            cols.add(new Column(name, ti.getColumn(name)));
        }
        return cols;
    }

    @Override
    public Class[] getColumnClasses() {
        Class[] classes = new Class[colNames.length];
        // Every column holds the data type's class; for example, two columns of a String type give
        // {String, String}.
        Arrays.fill(classes, dataType.getFieldClass());
        return classes;
    }

    @Override
    public String[] getSortColumnNames(boolean isAscending) {
        // Sorts on all columns in stored order; the direction flag does not change the names.
        return colNames.clone();
    }

    @Override
    public boolean[] getSortColumnsAscDesc(boolean isAscending) {
        boolean[] asc = new boolean[colNames.length];
        // Every column gets the same direction; for example, three columns ascending give {true,
        // true, true}.
        Arrays.fill(asc, isAscending);
        return asc;
    }

    @Override
    public DBValueHandler<?> getValueHandler() {
        // Makes a new handler on each call; it reads colNames and the columns at the time it is
        // used.
        return new ValueHandler();
    }

    @Override
    public SQLJoin getJoin() {
        // Returns the join at the same index as the field's table.
        return entity.getJoins()[tableIndex];
    }

    // DFField

    @Override
    public Class<?> getFieldClass() {
        return dataType.getFieldClass();
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public boolean isQueryable() {
        return true;
    }

    @Override
    public boolean isDistinctValues() {
        return false;
    }

    @Override
    public void setDistinctValues(boolean distinctValues, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Required getRequired() {
        return dataType.getRequired();
    }

    @Override
    public void setRequired(Required required, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Required[] getValidRequiredValues() {
        // Offers only the current value, in line with setRequired refusing changes.
        return new Required[]{getRequired()};
    }

    @Override
    public DefaultValue getDefaultValue() {
        return null;
    }

    @Override
    public void setDefaultValue(DefaultValue defaultValue, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFDataConvertor getConvertor() {
        return DIFUtilities.findConvertorFor(dataType.getCapabilityClass());
    }

    @Override
    public Map<String, String> getXAttributes() {
        // A read-only view, not a copy.
        return Collections.unmodifiableMap(xAttributes);
    }

    @Override
    public void putXAttribute(String key, String value, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFItem.Handle<DFField> getHandle() {
        return new DFItem.Handle<DFField>() {
            @Override
            public Object getId() {
                return DBFieldAbstractImpl.this.getId();
            }

            @Override
            public DFField getInstance() {
                return DBFieldAbstractImpl.this;
            }
        };
    }

    /**
     * One value in one column per column of the field.
     */
    private final class ValueHandler implements DBValueHandler<Object> {

        @Override
        public Object[] dissasembleValue(Object value) {
            // Splitting repeats the value once per column; for example, 7 over two columns gives
            // {7, 7}.
            Object[] vals = new Object[colNames.length];
            Arrays.fill(vals, value);
            return vals;
        }

        @Override
        public Class<?>[] getDisassembledValuesClasses() {
            return getColumnClasses();
        }

        @Override
        public String[] getColumnNames() {
            return colNames.clone();
        }

        @Override
        public int[] getColumnJdbcTypes() {
            // The types follow the column order of colNames.
            List<DBColumn> cols = getColumns();
            int[] types = new int[cols.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = cols.get(i).getJdbcType();
            }
            return types;
        }

        @Override
        public DBDatabaseInfo.ColumnSQLType[] getColumnTypes() {
            List<DBColumn> cols = getColumns();
            DBDatabaseInfo.ColumnSQLType[] types = new DBDatabaseInfo.ColumnSQLType[cols.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = cols.get(i).getColumnType();
            }
            return types;
        }

        @Override
        public void bindVariable(PreparedStatement ps, Object value, int[] indexes) throws SQLException {
            // Binds the same value at every given parameter index, one index per column.
            for (int index : indexes) {
                ps.setObject(index, value);
            }
        }

        @Override
        public RowMapper<Object> createRowMapper() {
            // Taken once, when the mapper is made, and from the first column only.
            final int jdbcType = getColumnJdbcTypes()[0];
            // Reads strings and columns of type OTHER with getString, byte arrays with getBytes
            // and everything else with getObject, always from the first column by name.
            return (rs, rowNum) -> jdbcType == Types.OTHER || dataType.getFieldClass() == String.class
                    ? rs.getString(colNames[0])
                    : dataType.getFieldClass() == byte[].class ? rs.getBytes(colNames[0]) : rs.getObject(colNames[0]);
        }
    }

    /**
     * A column of the field as the table describes it.
     */
    private final class Column implements DBColumn {

        private final String name;
        private final DBColInfo info;

        Column(String name, DBColInfo info) {
            this.name = name;
            this.info = info;
        }

        @Override
        public String getColumnName() {
            // Falls back to the stored name when the table has no such column.
            return info != null ? info.getColumnName() : name;
        }

        @Override
        public void setColumnName(String columnName, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public int getScale() {
            return info.getNativeType().getScale();
        }

        @Override
        public void setScale(int scale, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public int getLength() {
            return info.getNativeType().getLength();
        }

        @Override
        public void setLength(int length, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public boolean isRequired() {
            return info.isRequired();
        }

        @Override
        public String getDefaultValue() {
            return info.getDefaultValue();
        }

        @Override
        public int getJdbcType() {
            return info.getJdbcType();
        }

        @Override
        public String getNativeType() {
            return info.getNativeType().getNativeType();
        }

        @Override
        public DBDatabaseInfo.ColumnSQLType getColumnType() {
            return info.getColumnType();
        }

        @Override
        public String columnDefinition() {
            return info.getColumnDefinition();
        }

        @Override
        public DFField getField() {
            return DBFieldAbstractImpl.this;
        }

        @Override
        public DBDatabaseInfo.ResizingSupported getResizingSupported() {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public boolean canDrop() {
            return true;
        }

        @Override
        public void handleUpdateColInfo(DBColInfo old, DBColInfo nue) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public boolean isPropertyEditable(String propertyName) {
            return false;
        }

        @Override
        public boolean isColumnValid() {
            // Both validity and initialization only mean that the table info had the column.
            return info != null;
        }

        @Override
        public boolean isColumnInitialized() {
            return info != null;
        }

        @Override
        public Boolean isOracleTextIndex() {
            return info.isOracleTextIndexPresent();
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }
}
