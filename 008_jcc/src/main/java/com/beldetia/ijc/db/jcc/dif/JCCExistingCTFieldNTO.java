/*
 * Supplies options for an existing-column chemical terms field that reject every database column.
 */
package com.beldetia.ijc.db.jcc.dif;

import com.beldetia.dif.db.api.field.DBFieldsContainer;
import com.beldetia.dif.db.api.field.newtype.DBExistingFieldNTO;
import com.im.commons.db.ddl.DBColInfo;

public class JCCExistingCTFieldNTO extends DBExistingFieldNTO{

    public JCCExistingCTFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String type, String[] columnTypes) {
        super(fieldsContainer, defaultName, type, columnTypes);
        // init runs after the base constructor has stored the container, name, type and column
        // types.
        init();
    }

    @Override
    public boolean acceptsColumn(DBColInfo ci) {
        // Every column is rejected, and supportsColumn scores any column set at 0.
        return false;
    }

    @Override
    public float supportsColumn(DBColInfo[] cols) {
        return 0f;
    }

    
}
