/*
 * Gives JCC table sets the table-modification behaviour of SGCTableModification without change,
 * typed to JCCTableSetInfo.
 */
package com.beldetia.ijc.db.jcc.ddl;

import com.beldetia.ijc.db.jcc.tsi.JCCTableSetInfo;
import com.beldetia.ijc.db.sgc.ddl.SGCTableModification;
import com.im.commons.db.DatabasePlatform;

/**
 * Identical to {@link SGCTableModification} so far.
 */
public class JCCTableModification extends SGCTableModification<JCCTableSetInfo> {

    /**
     * Passes both arguments straight to the SGC base class.
     */
    public JCCTableModification(JCCTableSetInfo tsi, DatabasePlatform platform) {
        super(tsi, platform);
    }

}
