/*
 * Holds the entities of one database schema in a copy-on-write list and answers lookups by
 * scanning that list in order. Additions go straight into the list. remove() hands the entity to
 * the schema, whose code decides what else happens, while removeItem only drops the list entry.
 * New entity types are gathered on each call from every provider in the default lookup, and
 * reordering throws.
 */
package com.beldetia.dif.db.api.entity;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.entity.EntityNewTypeProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.util.Lookup;

/**
 * The entities of a database schema; new types come from the {@link EntityNewTypeProvider}s.
 */
public final class DBEntitiesContainer implements DFContainer<DFEntity> {

    private final DBSchemaImpl schema;
    /**
     * Copy-on-write lets readers iterate without locking while entities are added or removed;
     * every change copies the backing array.
     */
    private final List<DFEntity> items = new CopyOnWriteArrayList<>();

    public DBEntitiesContainer(DBSchemaImpl schema) {
        this.schema = schema;
    }

    public DBSchemaImpl getSchemaImpl() {
        return schema;
    }

    public void add(DBEntityAbstractImpl entity) {
        items.add(entity);
    }

    public boolean removeItem(DFEntity entity) {
        return items.remove(entity);
    }

    @Override
    public List<DFEntity> getItems() {
        // Returns a copy, so callers cannot change the container through it.
        return new ArrayList<>(items);
    }

    @Override
    public List<String> getAllItemIds() {
        List<String> ids = new ArrayList<>();
        for (DFEntity e : items) {
            ids.add(e.getId());
        }
        return ids;
    }

    @Override
    public DFEntity findItemById(String id) {
        for (DFEntity e : items) {
            // Returns the first match; equals is called on each entity's id, so an entity with a
            // null id throws, while a null argument simply matches nothing.
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public DFEntity findItemByName(String name) {
        for (DFEntity e : items) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public List<DFNewType<DFEntity>> getNewTypes() {
        List<DFNewType<DFEntity>> types = new ArrayList<>();
        for (EntityNewTypeProvider p : Lookup.getDefault().lookupAll(EntityNewTypeProvider.class)) {
            // The providers are asked again on every call, so the result reflects whatever the
            // lookup offers at that moment.
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }

    /**
     * Removes the entity; with {@code destroyArtefacts} its tables are dropped too.
     */
    @Override
    public void remove(DFEntity itemToRemove, boolean destroyArtefacts, DFEnvironmentRW env) {
        // The cast means only DBEntityAbstractImpl instances can be removed this way; any other
        // entity throws ClassCastException.
        schema.removeEntity((DBEntityAbstractImpl) itemToRemove, destroyArtefacts, env);
    }

    @Override
    public void setItemsOrder(List<? extends DFEntity> newOrder, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }
}
