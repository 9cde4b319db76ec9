/*
 * Base for new types that create the entity's table themselves; subclasses build their operations
 * with addCreateStdTableOperation. The table step uses the options' table name and id column, and
 * tells the factory whether ids come from a sequence.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the new types that make an entity with a new table.
 */
public abstract class DBNewEntityAbstractNT<O extends DBNewEntityAbstractNTO> extends DBEntityAbstractNT<O> {

    protected DBNewEntityAbstractNT(DBEntitiesContainer container) {
        super(container);
    }

    @Override
    public boolean isForAddingExistingItem() {
        return false;
    }

    /**
     * Adds the step making the entity's table (the options' table name, the id column as primary
     * key and the given column definitions) and returns its ID.
     */
    protected String addCreateStdTableOperation(List<OperationDefinition> ops, String... columnDefinitions) {
        O opts = getOptions();
        SchemaQualifiedName table = opts.getTableName();
        // True only for SequenceValueGeneratorOptions or a subclass of it; any other generator, or
        // none, gives false.
        boolean fromSequence = opts.getValueGeneratorOptions() instanceof SequenceValueGeneratorOptions;
        OperationDefinition op = OperationDefinitionFactory.createTable(table.getSchema(), table.getTable(),
                opts.getIdColumnName(), fromSequence, Arrays.asList(columnDefinitions));
        // The step is appended, so it runs after any operations already in the list.
        ops.add(op);
        return op.getID();
    }
}
