/*
 * Options for a field over existing columns: the new field's editable name and the column types
 * the field expects. A name is valid once it holds a non-blank character. Column checks accept
 * every column and judge a set of columns only by its count. Listener registration does nothing,
 * so no change events are ever sent.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.im.commons.db.ddl.DBColInfo;
import com.im.df.api.support.DFNewTypeOptions;

import java.beans.PropertyChangeListener;

/**
 * Options of a new field over existing columns of the entity's table.
 */
public class DBExistingFieldNTO implements DFNewTypeOptions {

    private final DBFieldsContainer container;
    private final String type;
    private final String[] columnTypes;
    private String name;

    public DBExistingFieldNTO(DBFieldsContainer container, String defaultName, String type, String[] columnTypes) {
        this.container = container;
        this.name = defaultName;
        this.type = type;
        this.columnTypes = columnTypes;
    }

    /**
     * Called once the options are made.
     */
    public void init() {
    }

    public DBFieldsContainer getFieldsContainer() {
        return container;
    }

    public String getNewDFItemName() {
        return name;
    }

    public void setNewDFItemName(String name) {
        this.name = name;
    }

    /**
     * Whether the column may be one of the field's columns.
     */
    public boolean acceptsColumn(DBColInfo ci) {
        // Accepts every column; a subclass may override it to narrow the choice.
        return true;
    }

    /**
     * How well the columns suit the field, 0 for not at all.
     */
    public float supportsColumn(DBColInfo[] cols) {
        // Only the count is compared: with two expected column types, two columns score 1, while
        // one or three score 0. The columns' actual types are never examined.
        return cols.length == columnTypes.length ? 1f : 0f;
    }

    @Override
    public boolean isValid() {
        // Blank names fail too: "  " trims to empty and is invalid.
        return name != null && !name.trim().isEmpty();
    }

    @Override
    public String getErrorMessage() {
        // Null when valid, so a null message means there is no error.
        return isValid() ? null : "No name given";
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }
}
