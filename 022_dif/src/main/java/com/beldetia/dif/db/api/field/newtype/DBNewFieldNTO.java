/*
 * Options for a new field with exactly one new column. The column name follows the field name,
 * normalised and upper-cased, until a column name is set directly; after that, renaming the field
 * leaves it alone. Validity is not computed on read. Instead updateStatus checks the names, stores
 * the message and flag, fires a "valid" event and reports the result to a callback. Default value,
 * distinct values and required are fixed; their setters, the convertor and the insert options all
 * throw UnsupportedOperationException.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.im.commons.Callback;
import com.im.commons.Pair;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFInsertOptions;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DefaultValue;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Options of a new field with one new column, named after the field until a column name is set.
 */
public class DBNewFieldNTO implements DFNewTypeWellKnownOptions.NewDBField {

    protected final DBEntityAbstractImpl entity;
    private final DBFieldsContainer container;
    private final String ntType;
    /**
     * Listeners registered here receive the "valid" events and anything subclasses send through
     * firePropertyChange.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Always one element; columns[0] is the only column read or written.
     */
    private final DBColumnInfoImpl[] columns;
    /**
     * A live map: callers put extra attributes straight into it, and LinkedHashMap keeps them in
     * the order added.
     */
    private final Map<String, String> xAttributes = new LinkedHashMap<>();
    private String name;
    /**
     * Volatile so that a flag and message set by updateStatus on one thread are seen by readers on
     * another. It starts false, so the options are invalid until updateStatus runs.
     */
    private volatile boolean valid;
    private volatile String errorMessage;

    public DBNewFieldNTO(DBFieldsContainer container, String defaultName, String ntType) {
        this.container = container;
        this.entity = container.getEntityImpl();
        this.ntType = ntType;
        this.name = defaultName;
        // The column starts named after the default name but is not marked as named, so later
        // field renames still rename it.
        this.columns = new DBColumnInfoImpl[]{new DBColumnInfoImpl(columnName(defaultName))};
    }

    public DFContainer<DFField> getParentContainer() {
        return container;
    }

    public String getNewTypeType() {
        return ntType;
    }

    public Map<String, String> getXAttributes() {
        return xAttributes;
    }

    /**
     * Checks the name and the column name, then tells the callback whether they pass and why not.
     */
    protected void updateStatus(Callback<Pair<Boolean, String>> callback) {
        // The field name is checked first: when both names are blank, only the name message is
        // reported.
        String msg = null;
        if (name == null || name.trim().isEmpty()) {
            msg = "No name given";
        } else if (columns[0].getColumnName() == null || columns[0].getColumnName().trim().isEmpty()) {
            msg = "No column name given";
        }
        // The message is stored before the flag, so a listener reacting to the "valid" event
        // already reads the matching message.
        setErrorMessage(msg);
        setValid(msg == null);
        // The callback gets true with a null message, or false with the reason.
        callback.apply(Pair.of(msg == null, msg));
    }

    protected void setValid(boolean valid) {
        boolean old = this.valid;
        this.valid = valid;
        // PropertyChangeSupport fires nothing when the old and new values are equal, so only a
        // real flip of the flag reaches listeners.
        pcs.firePropertyChange("valid", old, valid);
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        pcs.firePropertyChange(property, oldValue, newValue);
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getNewDFItemName() {
        return name;
    }

    @Override
    public void setNewDFItemName(String name) {
        this.name = name;
        // The field is written directly instead of through setColumnName, so named stays false and
        // the column keeps following the field name.
        if (!columns[0].named) {
            // If Utils.normalize returns "abc" for the new name, the column becomes "ABC".
            columns[0].columnName = columnName(name);
        }
    }

    @Override
    public void setNewDFItemNameSafe(String name) {
        setNewDFItemName(name);
    }

    @Override
    public void setColumnBaseName(String name) {
        // Goes through setColumnName, so the column is marked named and no longer follows renames
        // of the field.
        columns[0].setColumnName(columnName(name));
    }

    private static String columnName(String name) {
        // Locale.US keeps the upper-casing independent of the default locale, in which letters
        // such as i can map differently.
        return Utils.normalize(name).toUpperCase(Locale.US);
    }

    @Override
    public DFNewTypeWellKnownOptions.DBColumnInfo[] getColumns() {
        // Only the array is copied: the single column object is shared, so changes made through it
        // reach these options.
        return columns.clone();
    }

    @Override
    public DefaultValue getDefaultValue() {
        return null;
    }

    @Override
    public void setDefaultValue(DefaultValue defaultValue) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean isDisctinctValues() {
        return false;
    }

    @Override
    public void setDisctinctValues(boolean distinctValues) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFField.Required getRequired() {
        // Always FALSE; setRequired throws, so it can't be changed.
        return DFField.Required.FALSE;
    }

    @Override
    public void setRequired(DFField.Required required) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFDataConvertor getConvertor() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DFInsertOptions createInsertOptions() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * The name and native type of one new column.
     */
    public class DBColumnInfoImpl implements DFNewTypeWellKnownOptions.DBColumnInfo {

        private String columnName;
        /**
         * True once setColumnName has run; setNewDFItemName checks it so a chosen column name is
         * not overwritten.
         */
        private boolean named;
        private DBDatabaseInfo.NativeType nativeType;
        /**
         * Starts empty rather than null, so getAllNativeTypeDefinitions can always clone it.
         */
        private DBDatabaseInfo.NativeType[] allNativeTypes = new DBDatabaseInfo.NativeType[0];

        DBColumnInfoImpl(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public void setColumnName(String columnName) {
            this.columnName = columnName;
            this.named = true;
        }

        @Override
        public DBDatabaseInfo.NativeType getNativeTypeDefinition() {
            return nativeType;
        }

        @Override
        public void setNativeTypeDefinition(DBDatabaseInfo.NativeType nativeTypeDef) {
            this.nativeType = nativeTypeDef;
        }

        @Override
        public DBDatabaseInfo.NativeType[] getAllNativeTypeDefinitions() {
            return allNativeTypes.clone();
        }

        /**
         * The native types the column may have; the first becomes the column's.
         */
        public void setAllNativeTypeDefinitions(DBDatabaseInfo.NativeType[] types) {
            // The array is copied, so later changes to the caller's array don't reach the column;
            // a null array throws NullPointerException.
            this.allNativeTypes = types.clone();
            // An empty array leaves the column with no native type, which makes isValid false.
            this.nativeType = types.length > 0 ? types[0] : null;
        }

        @Override
        public DBDatabaseInfo.NativeType createNativeTypeDefinition(int jdbcType, String columnType, int length, int scale) {
            // As an inner class it reaches the enclosing options' entity and builds the type from
            // that entity's schema database info.
            return entity.getSchemaImpl().getDBInfo().nativeType(jdbcType, columnType, length, scale);
        }

        @Override
        public boolean isValid() {
            // Needs a non-blank name and a native type: a column named "X" with no type set is
            // invalid.
            return columnName != null && !columnName.trim().isEmpty() && nativeType != null;
        }

        @Override
        public String getErrorMessage() {
            return isValid() ? null : "No column name or type";
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }
}
