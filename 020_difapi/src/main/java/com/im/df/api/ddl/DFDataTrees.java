/*
 * Static helper that builds a new data tree through the data tree new types of the root entity's
 * schema.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

public final class DFDataTrees {

    private DFDataTrees() {
    }

    /**
     * Creates a data tree rooted in the entity through the schema's data tree new type.
     */
    public static DFDataTree createDataTree(DFEntity rootEntity, String name, DFEnvironmentRW env) {
        // Takes the first appropriate new type with no required capabilities and no exclusions.
        // The schema must offer one, because the result is used on the next line without a null
        // check.
        DFNewType<DFDataTree> nt = DIFUtilities.findFirstAppropriateNewType(
                rootEntity.getSchema().getDataTrees().getNewTypes(), false, new Class[0], null);
        // The options must be the data tree kind. The root entity and name are set on them before
        // create, and the first item created is returned.
        DFNewTypeWellKnownOptions.NewDataTree options = (DFNewTypeWellKnownOptions.NewDataTree) nt.getOptions();
        options.setRootEntity(rootEntity);
        options.setNewDFItemName(name);
        return nt.create(env).iterator().next();
    }
}
