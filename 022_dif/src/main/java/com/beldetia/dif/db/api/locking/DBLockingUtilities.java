/*
 * Guards structure changes. testDDLLock finds the schema that owns a schema, entity or field. It
 * throws IllegalStateException unless the environment holds a valid lock that, for DBSchemaImpl
 * schemas, is that schema's DDL lock. New field types and field updaters call it before building
 * any operation.
 */
package com.beldetia.dif.db.api.locking;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;

/**
 * Checks of the lock that guards changes of a schema's structure (DDL).
 */
public final class DBLockingUtilities {

    private DBLockingUtilities() {
    }

    /**
     * Passes when the environment holds the valid DDL lock of the item's schema.
     *
     * @throws IllegalStateException otherwise
     */
    public static void testDDLLock(DFItem item, DFEnvironmentRW env) {
        // The schema is resolved first, so an item of another kind fails with
        // IllegalArgumentException before the lock is looked at.
        DFSchema schema = schemaOf(item);
        // A null environment counts as having no lock.
        DFLock lock = env == null ? null : env.getLock();
        if (lock == null || !lock.isValid()) {
            throw new IllegalStateException("No valid DDL lock of schema " + schema.getName());
        }
        // Other DFSchema implementations pass with any valid lock; only for a DBSchemaImpl must
        // the lock be its own DDL lock.
        if (schema instanceof DBSchemaImpl && !((DBSchemaImpl) schema).isDDLLock(lock)) {
            throw new IllegalStateException("The lock is not the DDL lock of schema " + schema.getName());
        }
    }

    private static DFSchema schemaOf(DFItem item) {
        if (item instanceof DFSchema) {
            return (DFSchema) item;
        } else if (item instanceof DFEntity) {
            return ((DFEntity) item).getSchema();
        } else if (item instanceof DFField) {
            // A field reaches its schema through its entity.
            return ((DFField) item).getEntity().getSchema();
        }
        throw new IllegalArgumentException("No schema for " + item);
    }
}
