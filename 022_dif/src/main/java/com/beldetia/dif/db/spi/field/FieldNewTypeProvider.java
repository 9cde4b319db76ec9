/*
 * Service contract: given an entity's fields container, an implementation lists the new field
 * types it can add there.
 */
package com.beldetia.dif.db.spi.field;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;

import java.util.List;

/**
 * Offers new types of fields of an entity (found through Lookup).
 */
public interface FieldNewTypeProvider {

    List<DFNewType<DFField>> getNewTypes(DBFieldsContainer container);
}
