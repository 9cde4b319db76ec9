/*
 * A JPC-specific table modification that adds nothing to the SGC base and only fixes its table-set
 * type to JPCTableSetInfo.
 */
package com.beldetia.ijc.db.jpc.ddl;

import com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo;
import com.beldetia.ijc.db.sgc.ddl.SGCTableModification;
import com.im.commons.db.DatabasePlatform;

public class JPCTableModification extends SGCTableModification<JPCTableSetInfo> {
    public JPCTableModification(JPCTableSetInfo tsi, DatabasePlatform platform) {
        super(tsi, platform);
    }
}
