/*
 * Turns a stored entity configuration and descriptions of the database's tables back into a table
 * set.
 */
package com.im.ijcs.api.ddl;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

/**
 * Rebuilds the table set of a stored entity of its kind (found through Lookup); null for others.
 */
public interface TableSetInfoFromDTOProvider {

    TableSetInfo createTsi(EntityInfo entityInfo, List<DBTableInfo> tableInfos);
}
