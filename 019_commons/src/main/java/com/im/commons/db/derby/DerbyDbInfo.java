/*
 * Derby database info: the common info with the Derby type and the given identifier quote string.
 */
package com.im.commons.db.derby;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.AbstractDBInfo;

/**
 * Database info of Apache Derby.
 */
public final class DerbyDbInfo extends AbstractDBInfo {

    public DerbyDbInfo(String dbIdentifierQuoteString) {
        super(DBType.DERBY, dbIdentifierQuoteString);
    }
}
