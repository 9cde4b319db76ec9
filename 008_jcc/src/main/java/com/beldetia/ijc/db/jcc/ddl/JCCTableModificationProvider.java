/*
 * Supplies a JCCTableModification only when the table set is a JCCTableSetInfo.
 */
package com.beldetia.ijc.db.jcc.ddl;

import com.beldetia.ijc.db.jcc.tsi.JCCTableSetInfo;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableModification;
import com.im.ijcs.api.ddl.TableModificationProvider;

/**
 * A {@link JCCTableModification} provider.
 */
public class JCCTableModificationProvider implements TableModificationProvider {

    @Override
    public TableModification getTableModification(TableSetInfo tsi, DatabasePlatform platform) {
        if (tsi instanceof JCCTableSetInfo) {
            return new JCCTableModification((JCCTableSetInfo)tsi, platform);
        }
        
        // Null means this provider does not handle the given table set.
        return null;
    }
    
}
