/*
 * Static helper that finds a field's schema by going through its entity.
 */
package com.im.df.api.ddl;

public final class DFSchemas {

    private DFSchemas() {
    }

    /**
     * The schema the field belongs to.
     */
    public static DFSchema find(DFField field) {
        return field.getEntity().getSchema();
    }
}
