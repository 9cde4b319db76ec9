/*
 * Drives the creation of one database entity through a new-type object. create first tests the
 * schema's DDL lock and validates the options. It then asks the subclass to add schema operations
 * to a list and has the schema apply them, passing a factory that builds the entity object from
 * each stored entity info. Finally it looks the new entity up in the container by the id the
 * subclass returned. The options are made once, lazily, and shared by every later call.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base of the new types of database entities: {@link #createOperations} states the schema
 * changes, the schema applies them and {@link #createEntity} builds the entity from what was
 * stored.
 */
public abstract class DBEntityAbstractNT<O extends DFNewTypeOptions> implements DFNewType<DFEntity> {

    private final DBEntitiesContainer container;
    /**
     * Made on the first getOptions call and guarded by this object's monitor through the
     * synchronized getter.
     */
    private O options;

    protected DBEntityAbstractNT(DBEntitiesContainer container) {
        this.container = container;
    }

    public DBEntitiesContainer getContainer() {
        return container;
    }

    public DBSchemaImpl getSchemaImpl() {
        return container.getSchemaImpl();
    }

    protected abstract O createOptions();

    protected abstract DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env);

    /**
     * Adds the operations making the entity and returns the new entity's id.
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    @Override
    public synchronized O getOptions() {
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Returns a fresh mutable list on each call, so a caller can change it without affecting
        // other callers.
        List<Class> list = new ArrayList<>();
        list.add(DBEntityCapability.class);
        return list;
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
    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public Collection<DFEntity> create(DFEnvironmentRW env) {
        // Runs before validation and before any operation is built.
        DBLockingUtilities.testDDLLock(getSchemaImpl(), env);
        if (!getOptions().isValid()) {
            // Invalid options stop creation with the options' own error message.
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        List<OperationDefinition> ops = new ArrayList<>();
        String entityId = createOperations(ops);
        // The schema calls the factory with the stored entity info, and createEntity receives the
        // same env that create got.
        getSchemaImpl().applyOperations(ops, env, dto -> createEntity(dto, env));
        // The list holds null when, after the operations are applied, no entity with the id
        // returned by createOperations is in the container.
        return Collections.singletonList(container.findItemById(entityId));
    }
}
