/*
 * Maps a table set and a database platform to the object that can drop that set's tables.
 */
package com.im.ijcs.api.ddl;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

/**
 * Gives the modification of the table sets of its kind (found through Lookup); null for others.
 */
public interface TableModificationProvider {

    TableModification getTableModification(TableSetInfo tsi, DatabasePlatform platform);
}
