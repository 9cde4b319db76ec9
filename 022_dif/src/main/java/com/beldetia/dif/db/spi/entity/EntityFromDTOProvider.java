/*
 * Each implementation turns the stored descriptions it recognises into entities, given the schema,
 * the table set and the environment; for example, DBStandardEntityProvider recognises only
 * EntityInfo descriptions of its two types.
 */
package com.beldetia.dif.db.spi.entity;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;

/**
 * Builds the entities of its kind from their stored description (found through Lookup); null for
 * other kinds.
 */
public interface EntityFromDTOProvider {

    DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml, TableSetInfo tsi, DFEnvironmentRW env);
}
