/*
 * Marks new types that register an entity over tables already in the database instead of creating
 * a table. Creation itself follows the base class.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;

/**
 * Base of the new types that make an entity over existing tables.
 */
public abstract class DBExistingEntityAbstractNT<O extends DBExistingEntityNTO> extends DBEntityAbstractNT<O> {

    protected DBExistingEntityAbstractNT(DBEntitiesContainer container) {
        super(container);
    }

    @Override
    public boolean isForAddingExistingItem() {
        return true;
    }
}
