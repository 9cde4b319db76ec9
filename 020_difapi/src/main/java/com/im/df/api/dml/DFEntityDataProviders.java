/*
 * Static helper that reaches an entity's data provider by going from the entity to its schema,
 * then to the schema's data provider.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;

public final class DFEntityDataProviders {

    private DFEntityDataProviders() {
    }

    /**
     * The data provider of the entity, from its schema's data provider.
     */
    public static DFEntityDataProvider find(DFEntity entity) {
        return entity.getSchema().getDataProvider().getEntityDataProvider(entity);
    }
}
