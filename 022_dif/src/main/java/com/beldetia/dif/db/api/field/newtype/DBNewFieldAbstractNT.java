/*
 * Base for new types that add a field with new columns. The subclass builds the options once, and
 * they must be valid before create runs. create checks the DDL lock of the entity's schema, and
 * createOperations collects the operations and returns the field id. The container's schema then
 * applies them, and create returns the field the container finds for that id. Subclasses also
 * supply two createField overloads: one with no input and one from a stored FieldInfo.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the new types that make a field with new columns: {@link #createOperations} states the
 * schema changes and the schema applies them.
 */
public abstract class DBNewFieldAbstractNT implements DFNewType<DFField> {

    private final DBFieldsContainer container;
    private final String type;
    private DBNewFieldNTO options;

    protected DBNewFieldAbstractNT(DBFieldsContainer container, String type) {
        this.container = container;
        this.type = type;
    }

    public DBFieldsContainer getFieldsContainer() {
        return container;
    }

    public DBEntityAbstractImpl getEntityImpl() {
        return container.getEntityImpl();
    }

    public DBSchemaImpl getSchemaImpl() {
        return container.getSchemaImpl();
    }

    protected abstract DBNewFieldNTO createOptions();

    protected abstract DFField createField();

    protected abstract DFField createField(FieldInfo dto, DFEnvironmentRW env);

    /**
     * Adds the operations making the field and returns the new field's id.
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    @Override
    public synchronized DBNewFieldNTO getOptions() {
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setType(String type) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean isForAddingExistingItem() {
        // False: this type makes new columns rather than adopting existing ones.
        return false;
    }

    @Override
    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public Collection<DFField> create(DFEnvironmentRW env) {
        // The lock is checked before validity, so a caller without the lock gets the lock error
        // even when the options are also invalid.
        DBLockingUtilities.testDDLLock(getEntityImpl(), env);
        // For DBNewFieldNTO this is only the flag updateStatus last stored, and it starts false.
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        List<OperationDefinition> ops = new ArrayList<>();
        String fieldId = createOperations(ops);
        // Applied through the container's schema; if this throws, no field is returned.
        getSchemaImpl().applyOperations(ops, env);
        List<DFField> fields = new ArrayList<>();
        // One field per create, matching isForCreatingSingleItem.
        fields.add(container.findItemById(fieldId));
        return fields;
    }
}
