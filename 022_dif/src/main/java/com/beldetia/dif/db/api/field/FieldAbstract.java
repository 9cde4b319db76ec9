/*
 * Base class for fields; its nested updater turns name and description changes into schema
 * operations. A change starts at DBItemAbstractImpl.setName or setDescription, which fill an
 * updater. execute checks the DDL lock, seeds the pending values from the field and lets
 * handleChanges mark what changed. It then adds one updateField operation if the metadata changed,
 * and sends all gathered operations to the schema in a single applyOperations call.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the fields of database entities, with the updater that carries out their changes.
 */
public abstract class FieldAbstract extends DBItemAbstractImpl implements DFField {

    protected FieldAbstract(String id, String name, String description) {
        super(id, name, description);
    }

    public abstract DBEntityAbstractImpl getEntityImpl();

    @Override
    public abstract com.im.df.api.ddl.DFItem.Handle<DFField> getHandle();

    /**
     * Carries out the changes of a field under the schema's DDL lock: {@link #handleChanges}
     * turns them into operations, which the schema then applies.
     */
    public static class FUpdater extends DBItemAbstractImpl.AbstractUpdater {

        /**
         * A subclass's handleChanges may add its own operations here. They are applied together
         * with the metadata update, in list order, after handleChanges returns.
         */
        protected final List<OperationDefinition> ops = new ArrayList<>();
        private final FieldAbstract field;
        private String pendingName;
        private String pendingDescription;
        private boolean metadataChanged;

        public FUpdater(FieldAbstract field) {
            super(field);
            this.field = field;
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            // The lock is checked before anything is read or queued, so without the schema's DDL
            // lock nothing is applied.
            DBLockingUtilities.testDDLLock(field, env);
            // Seeding with the current values lets a name-only update still send the unchanged
            // description, because updateField always carries both.
            pendingName = field.getName();
            pendingDescription = field.getDescription();
            handleChanges(env);
            if (metadataChanged) {
                ops.add(OperationDefinitionFactory.updateField(field.getSchemaImpl().getId(), field.getEntityImpl().getId(),
                        field.getId(), pendingName, pendingDescription));
            }
            // An updater with no effective change, such as a rename to the current name, makes no
            // call to the schema.
            if (!ops.isEmpty()) {
                field.getSchemaImpl().applyOperations(ops, env);
            }
        }

        protected void handleChanges(DFEnvironmentRW env) {
            handleName();
            handleDescription();
        }

        protected void handleName() {
            // Setting the name the field already has is not a change: renaming "A" to "A" adds no
            // operation.
            if (updatedProps.contains("name") && !newName.equals(field.getName())) {
                pendingName = newName;
                metadataChanged = true;
            }
        }

        protected void handleDescription() {
            // Unlike the name, a set description always counts as a change, even when it equals
            // the current one.
            if (updatedProps.contains("description")) {
                pendingDescription = newDescription;
                metadataChanged = true;
            }
        }
    }
}
