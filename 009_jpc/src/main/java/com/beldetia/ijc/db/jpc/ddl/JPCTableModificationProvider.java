/*
 * Supplies table modifications only for JPC table sets and returns null for any other
 * TableSetInfo. That lets other providers handle the remaining table-set types.
 */
package com.beldetia.ijc.db.jpc.ddl;

import com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableModification;
import com.im.ijcs.api.ddl.TableModificationProvider;

public class JPCTableModificationProvider implements TableModificationProvider {

    @Override
    public TableModification getTableModification(TableSetInfo tsi, DatabasePlatform platform) {
        if (tsi instanceof JPCTableSetInfo) {
            return new JPCTableModification((JPCTableSetInfo) tsi, platform);
        } else {
            return null;
        }
    }
}
