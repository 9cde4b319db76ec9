/*
 * Each implementation returns the field it builds from a description on the given entity, with the
 * user name and environment passed to it.
 */
package com.beldetia.dif.db.spi.field;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

/**
 * Builds the fields of its kind from their stored description (found through Lookup); null for
 * other kinds.
 */
public interface FieldFromDTOProvider {

    DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW env);
}
