/*
 * Each implementation returns the entity types it can create in the given container, possibly an
 * empty list.
 */
package com.beldetia.dif.db.spi.entity;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

import java.util.List;

/**
 * Offers new types of entities (found through Lookup).
 */
public interface EntityNewTypeProvider {

    List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer container);
}
