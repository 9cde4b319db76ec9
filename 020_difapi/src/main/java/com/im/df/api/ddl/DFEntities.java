/*
 * Static helpers that create entities through a schema's new types and test an entity's structure
 * capabilities. Both creators share create, which picks the first new type that has the required
 * capabilities and lacks the excluded ones, names it, and builds the item.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

public final class DFEntities {

    private DFEntities() {
    }

    /**
     * Creates an entity kept in a plain database table, through the schema's new types.
     */
    public static DFEntity createStandardEntity(DFSchema schema, String name, DFEnvironmentRW env) {
        // Structure table capabilities extend the database entity capability, so excluding
        // JChemEntityCapability keeps a structure table new type from being picked for a plain
        // table.
        return create(schema, name, new Class[]{DBEntityCapability.class}, new Class[]{JChemEntityCapability.class}, env);
    }

    /**
     * Creates a structure entity, through the schema's new types.
     */
    public static DFEntity createJChemEntity(DFSchema schema, String name, DFEnvironmentRW env) {
        // With nothing excluded, any new type offering the base structure table capability
        // qualifies.
        return create(schema, name, new Class[]{JChemBaseEntityCapability.class}, null, env);
    }

    private static DFEntity create(DFSchema schema, String name, Class[] capabilities, Class[] excluded, DFEnvironmentRW env) {
        DFNewType<DFEntity> nt = DIFUtilities.findFirstAppropriateNewType(schema.getEntities().getNewTypes(), false, capabilities, excluded);
        // A missing new type is reported here with the schema's name, rather than surfacing later
        // as a null dereference.
        if (nt == null) {
            throw new IllegalStateException("The schema " + schema.getName() + " cannot create such entities");
        }
        ((DFNewTypeWellKnownOptions.SingleDFItem) nt.getOptions()).setNewDFItemName(name);
        // create yields a collection of items; only the first is returned.
        return nt.create(env).iterator().next();
    }

    public static boolean isJChemEntity(DFEntity entity) {
        return DIFUtilities.findCapability(entity, JChemEntityCapability.class) != null;
    }

    /**
     * Whether the entity is a structure table of Markush libraries.
     */
    public static boolean isMarkushJChemEntity(DFEntity entity) {
        JChemEntityCapability cap = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
        // Compares the table type code with the legacy code for Markush libraries. An entity
        // without the structure capability gives false.
        return cap != null && cap.getJchemTableType() == beldetia.jchem.db.TableType.MARKUSH_LIBRARIES.getLegacyCode();
    }
}
