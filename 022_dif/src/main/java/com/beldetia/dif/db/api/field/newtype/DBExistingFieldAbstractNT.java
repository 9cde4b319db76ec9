/*
 * Base for the new types that add a field over columns already present in the entity's table.
 * Subclasses supply the options, the operations that make the field, and the field built from a
 * stored description D. create checks the DDL lock of the entity's schema, collects the operations
 * and has the schema apply them. It then looks up the new field by the id that createOperations
 * returned. The options object is built once and shared by later getOptions calls.
 */
package com.beldetia.dif.db.api.field.newtype;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Base of the new types that make a field over existing columns.
 *
 * @param <D> the stored description the field is built from
 */
public abstract class DBExistingFieldAbstractNT<D> implements DFNewType<DFField> {

    private final DBFieldsContainer container;
    private final String type;
    /**
     * Kept as given; getColumnTypes hands out copies.
     */
    private final String[] columnTypes;
    private DBExistingFieldNTO options;

    protected DBExistingFieldAbstractNT(DBFieldsContainer container, String fieldType, String[] columnTypes) {
        this.container = container;
        this.type = fieldType;
        this.columnTypes = columnTypes;
    }

    public DBFieldsContainer getFieldsContainer() {
        return container;
    }

    public DBEntityAbstractImpl getEntityImpl() {
        return container.getEntityImpl();
    }

    /**
     * The generic column types the field's columns must have.
     */
    public String[] getColumnTypes() {
        // A copy, so callers can't change the array this instance keeps.
        return columnTypes.clone();
    }

    protected abstract DBExistingFieldNTO createOptions();

    protected abstract String createOperations(List<OperationDefinition> ops);

    protected abstract DFField createField(D dto, DFEnvironmentRW env);

    @Override
    public synchronized DBExistingFieldNTO getOptions() {
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    @Override
    public String getName() {
        // Name and type are the same fixed string; both setters below throw, so neither can
        // change.
        return type;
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

    /**
     * A new list: the database field capability and those of the field's type.
     */
    @Override
    public List<Class> getCapabilityTypes() {
        List<Class> caps = new ArrayList<>();
        caps.add(DBFieldCapability.class);
        // The field type is first mapped to a capability type, then to that type's specific
        // capability classes. When there are none (null), the list holds only DBFieldCapability.
        Class[] specific = DBImplPrivateConstants.getFieldTypeSpecificCapabilityClasses(DBImplPrivateConstants.getCapabilityType(type));
        if (specific != null) {
            caps.addAll(Arrays.asList(specific));
        }
        return caps;
    }

    @Override
    public boolean isForAddingExistingItem() {
        return true;
    }

    @Override
    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public Collection<DFField> create(DFEnvironmentRW env) {
        // Checked against the entity's schema before any operation is built, so a missing lock
        // throws IllegalStateException with no side effects.
        DBLockingUtilities.testDDLLock(getEntityImpl(), env);
        List<OperationDefinition> ops = new ArrayList<>();
        // The subclass fills ops and returns the id the new field will have.
        String fieldId = createOperations(ops);
        getEntityImpl().getSchemaImpl().applyOperations(ops, env);
        List<DFField> fields = new ArrayList<>();
        // Looked up only after applyOperations, so the caller gets whatever the container finds
        // for that id, in a one-element list.
        fields.add(container.findItemById(fieldId));
        return fields;
    }
}
