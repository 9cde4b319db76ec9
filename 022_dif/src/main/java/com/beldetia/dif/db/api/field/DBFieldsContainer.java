/*
 * Keeps the fields of one entity in a thread-safe list and finds them by id or by name, with the
 * first match winning. New field types are gathered on each call from every FieldNewTypeProvider
 * registered in the default Lookup. remove does not touch the list directly: it builds the field's
 * removal operations and has the schema apply them.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.spi.field.FieldNewTypeProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.util.Lookup;

/**
 * The fields of a database entity; new types come from the {@link FieldNewTypeProvider}s.
 */
public final class DBFieldsContainer implements DFContainer<DFField> {

    private final DBEntityAbstractImpl entity;
    /**
     * Copy-on-write, so the finders iterate over a snapshot and never fail because of a concurrent
     * add or remove.
     */
    private final List<DFField> items = new CopyOnWriteArrayList<>();

    public DBFieldsContainer(DBEntityAbstractImpl entity) {
        this.entity = entity;
    }

    public DBEntityAbstractImpl getEntityImpl() {
        return entity;
    }

    public DBSchemaImpl getSchemaImpl() {
        return entity.getSchemaImpl();
    }

    public void add(DFField field) {
        // No duplicate check: adding the same field twice lists it twice, and the finders return
        // the first occurrence.
        items.add(field);
    }

    public boolean removeItem(DFField field) {
        // Removes only the first equal occurrence.
        return items.remove(field);
    }

    @Override
    public List<DFField> getItems() {
        // Returns a copy, so callers may change it freely.
        return new ArrayList<>(items);
    }

    @Override
    public List<String> getAllItemIds() {
        List<String> ids = new ArrayList<>();
        for (DFField f : items) {
            ids.add(f.getId());
        }
        return ids;
    }

    @Override
    public DFField findItemById(String id) {
        for (DFField f : items) {
            // Ids are compared with equals, so a null argument finds nothing.
            if (f.getId().equals(id)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public DFField findItemByName(String name) {
        for (DFField f : items) {
            // The name comparison is exact and case-sensitive.
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public List<DFNewType<DFField>> getNewTypes() {
        List<DFNewType<DFField>> types = new ArrayList<>();
        for (FieldNewTypeProvider p : Lookup.getDefault().lookupAll(FieldNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }

    /**
     * Removes the field under the DDL lock; with {@code destroyArtefacts} its columns (and what
     * the field made in the database) go too.
     */
    @Override
    public void remove(DFField itemToRemove, boolean destroyArtefacts, DFEnvironmentRW env) {
        // The lock is tested against the field itself before any operation is built.
        DBLockingUtilities.testDDLLock(itemToRemove, env);
        // The field fills this list itself, which requires it to be a DBFieldAbstractImpl; any
        // other DFField fails the cast below.
        List<OperationDefinition> ops = new ArrayList<>();
        ((DBFieldAbstractImpl) itemToRemove).removeField(ops, destroyArtefacts);
        // All steps reach the schema in one call: the field removal first, then any column drops.
        getSchemaImpl().applyOperations(ops, env);
    }

    @Override
    public void setItemsOrder(List<? extends DFField> newOrder, DFEnvironmentRW env) {
        throw new UnsupportedOperationException("Not supported");
    }
}
